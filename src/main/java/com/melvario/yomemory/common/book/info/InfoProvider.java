/*
 * Contract for looking up display text by key in a container of type T; the result may be null.
 */
package com.melvario.yomemory.common.book.info;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface InfoProvider<T> {
    @Nullable
    String resolve(@NonNull Context context, @NonNull T container, @NonNull String key);
}
