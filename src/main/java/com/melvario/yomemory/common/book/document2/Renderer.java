/*
 * Contract for turning a data object into text appended to an optional builder.
 */
package com.melvario.yomemory.common.book.document2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface Renderer {

    StringBuilder render(Context context, @NonNull Object data, @Nullable StringBuilder builder);
}
