/*
 * Merges an old and a new tag selection, either of which may be null.
 */
package com.melvario.yomemory.common.book.ui.tag.node;

import android.support.annotation.Nullable;

public interface TagMerger {
    TagTypeShowNode mergeTags(@Nullable TagTypeShowNode origin, @Nullable TagTypeShowNode now);
}
