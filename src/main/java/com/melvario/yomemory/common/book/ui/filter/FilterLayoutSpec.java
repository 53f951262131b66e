package com.melvario.yomemory.common.book.ui.filter;

import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;

/**
 * Layout of a filter panel: the layout to inflate, the box for the views that hide on scroll, the
 * box for the views that always show, and the view the picker fills or anchors to. An id of 0 means
 * the layout has no such view.
 */
public class FilterLayoutSpec {

    @LayoutRes
    public final int layoutId;

    @IdRes
    public final int topBoxId;

    @IdRes
    public final int bottomBoxId;

    @IdRes
    public final int middleLineId;

    public FilterLayoutSpec(@LayoutRes int layoutId, @IdRes int topBoxId,
                            @IdRes int bottomBoxId, @IdRes int middleLineId) {
        this.layoutId = layoutId;
        this.topBoxId = topBoxId;
        this.bottomBoxId = bottomBoxId;
        this.middleLineId = middleLineId;
    }
}
