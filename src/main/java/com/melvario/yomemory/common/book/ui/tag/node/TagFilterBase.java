/*
 * Base for tag filters. It keeps the MVC controller, whose model is both a page and a pick source,
 * and the merger provider, which subclasses use when the selection changes.
 */
package com.melvario.yomemory.common.book.ui.tag.node;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.book.ui.filter.PickSource;

import java.util.List;

import org.melvario.mvc.FragmentView;

public abstract class TagFilterBase<M extends PageBase & PickSource<?>> {
    @NonNull
    protected final MergerProvider merger;

    @NonNull
    protected final FragmentView<M> mvcController;

    public TagFilterBase(@NonNull FragmentView<M> mvcController, @NonNull MergerProvider merger) {
        this.mvcController = mvcController;
        this.merger = merger;
    }

    /**
     * Implementations append their own views to headers and foot and report whether contentView
     * could be wired; TagPickFilter returns false when it is not a YoViewPager.
     */
    public abstract boolean attach(@NonNull Activity activity, @NonNull List<View> headers, @NonNull List<View> foot,
                                   @NonNull View contentView);
}
