/*
 * Supplies the TagMerger that a filter fetches each time a tag is selected.
 */
package com.melvario.yomemory.common.book.ui.tag.node;

import android.support.annotation.NonNull;

public interface MergerProvider {
    @NonNull
    TagMerger getMerger();
}
