/*
 * Controller for refreshable list pages that switches between the list and a status view held in
 * the tip box. A view update stops the refresh spinner and switches to the list. A status view is
 * centred in the tip box, replacing its contents unless it is already there, and then switched in.
 * Subclasses supply reloadData, which the view runs on a background thread after a pull.
 */
package com.melvario.yomemory.common.ui;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.app.YomController;

import org.melvario.mvc.Model;

public abstract class RefreshListPageCtrl<D, M extends PageBase, V extends RefreshListFragmentView<D, M>>
        extends YomController<M, V> {

    public RefreshListPageCtrl() {
        setAnimationEnabled(false);
    }

    @Override
    protected final boolean tryUpdateView() {
        showContent(true);
        getControllerView().hideRefreshing();
        animateSwitch(false, getControllerView().getTipBox(), getControllerView().getContentView());
        getControllerView().onModelEvent(new Model.BaseEvent(getName() + ".showContentView()"));
        // Always returns false, after the list has been switched in and a showContentView() event
        // has been sent to the view.
        return false;
    }

    @Override
    protected final void showStatusView(View contentView) {
        // Before the view exists there is no tip box to fill.
        if (!isViewCreated()) {
            return;
        }
        showContent(true);
        getControllerView().hideRefreshing();
        ViewGroup tipBox = getControllerView().getTipBox();
        boolean chose = false;
        // If the status view is already a child of the tip box it is kept, so repeated calls do
        // not remove and re-add it.
        for (int i = 0, l = tipBox.getChildCount(); i < l; i++) {
            if (tipBox.getChildAt(i) == contentView) {
                chose = true;
                break;
            }
        }
        if (!chose) {
            tipBox.removeAllViews();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // Added with MATCH_PARENT size and centred, after any earlier status view has been
            // removed.
            tipBox.addView(contentView, params);
        }
        animateSwitch(false, getControllerView().getContentView(), tipBox);
    }

    @Override
    public void loadDataAsync(@NonNull String reasonId) {
        super.loadDataAsync(reasonId);
        V view = getControllerView();
        // The spinner is shown only when the view exists, and showRefreshing has an effect only on
        // the main thread.
        if (view != null) {
            view.showRefreshing();
        }
    }

    protected abstract void reloadData();
}
