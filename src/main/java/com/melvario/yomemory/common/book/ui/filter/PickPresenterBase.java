/*
 * Base for presenters that render a pick filter for a page model. It holds the fragment view and a
 * TagFilterBase, and subclasses supply the layout spec and the way the picker popup is shown.
 */
package com.melvario.yomemory.common.book.ui.filter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.book.ui.tag.node.TagFilterBase;

import org.melvario.mvc.FragmentView;

import java.util.List;

public abstract class PickPresenterBase<M extends PageBase & PickSource<?>> {

    @NonNull
    private final FragmentView<M> controller;

    @NonNull
    protected final TagFilterBase<M> base;

    /**
     * Unchecked cast; the caller chooses V, and a wrong choice fails with ClassCastException where
     * the result is used.
     */
    protected <V extends FragmentView<M>> V getController() {
        return (V) controller;
    }

    public PickPresenterBase(@NonNull FragmentView<M> controller, @NonNull TagFilterBase<M> base) {
        this.controller = controller;
        this.base = base;
    }

    @NonNull
    public abstract FilterLayoutSpec getRenderer();

    public abstract void showPicker(@NonNull Activity context, @NonNull List<View> anchorView,
                                    @NonNull List<View> popupLayout,
                                    @NonNull View addTagView);
}
