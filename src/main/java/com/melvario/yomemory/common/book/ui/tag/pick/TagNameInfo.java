/*
 * Holds either a two-part tag name or a single name; each constructor fills only its own form and
 * leaves the other form's fields null.
 */
package com.melvario.yomemory.common.book.ui.tag.pick;

import android.support.annotation.Nullable;

public class TagNameInfo {
    @Nullable
    final String primaryName;
    @Nullable
    final String secondaryName;
    @Nullable
    final String singleName;

    public TagNameInfo(@Nullable final String primaryName, @Nullable final String secondaryName) {
        this.primaryName = primaryName;
        this.secondaryName = secondaryName;
        singleName = null;
    }

    /**
     * Sets only singleName, so primaryName and secondaryName both stay null.
     */
    public TagNameInfo(@Nullable final String singleName) {
        primaryName = null;
        secondaryName = null;
        this.singleName = singleName;
    }
}
