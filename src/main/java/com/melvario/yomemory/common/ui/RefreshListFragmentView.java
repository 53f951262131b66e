/*
 * List page view with pull-to-refresh. It wraps the recycler list in a SwipeRefreshLayout and adds
 * a tip box for status views. A pull calls onRefresh, which runs the owning RefreshListPageCtrl's
 * reloadData on a new background thread. The controller calls showRefreshing and hideRefreshing
 * and switches between the list and the tip box through the package getters. The refresh indicator
 * is changed only when called on the main thread.
 */
package com.melvario.yomemory.common.ui;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.PageBase;

import org.melvario.ui.ScrollEnabler;
import org.melvario.ui.adapter.ItemAdapter;

/**
 * refreshable list page view
 *
 * @param <D> item data
 * @param <M> model
 */
@SuppressWarnings("unchecked")
public abstract class RefreshListFragmentView<D, M extends PageBase>
        extends RecyclerListController<D, M>
        implements SwipeRefreshLayout.OnRefreshListener {

    private RelativeLayout tipBox;
    private ScrollEnabler tipHelper;
    private SwipeRefreshLayout swipeRefresh;

    protected RefreshListFragmentView(@NonNull RefreshListPageCtrl<D, M, ?> controller) {
        super(controller);
    }

    @Override
    protected ItemAdapter createAdapter() {
        // The adapter used by the list is whatever the subclass's createController returns.
        return createController();
    }

    protected abstract ObservingListAdapter<D, M, ? extends RefreshListFragmentView<D, M>> createController();

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        ViewGroup root = super.createView(inflater, container);
        // Views are looked up after the base layout is inflated, using the overridable ids below.
        swipeRefresh = (SwipeRefreshLayout) findView(root, getSwipeLayoutId());
        swipeRefresh.setOnRefreshListener(this);
        // Both colors are the same, so the spinner shows a single color.
        swipeRefresh.setColorSchemeColors(
                root.getContext().getResources().getColor(R.color.colorPrimaryDark),
                root.getContext().getResources().getColor(R.color.colorPrimaryDark)
        );
        tipBox = (RelativeLayout) findView(root, getTipBoxId());
        // ScrollEnabler ties the swipe layout to the list; it is detached in onDestroyView.
        tipHelper = new ScrollEnabler(swipeRefresh, getRecyclerView());
        tipHelper.enable();
        return root;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        tipHelper.detach();
    }

    @Override
    public void onRefresh() {
        // With no owning controller the pull does nothing.
        final RefreshListPageCtrl controller = (RefreshListPageCtrl) getOwner();
        if (controller == null) {
            return;
        }
        // reloadData runs off the main thread, on a thread named after the controller so it can be
        // identified.
        new Thread(new Runnable() {
            @Override
            public void run() {
                controller.reloadData();
            }
        }, controller.getName() + ".reloadData()").start();
    }

    protected void showRefreshing() {
        // Calls from other threads are dropped rather than posted, and exceptions, such as one
        // thrown before swipeRefresh is set, are ignored.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            try {
                swipeRefresh.setRefreshing(true);
            } catch (Exception ignore) {
            }
        }
    }

    protected void hideRefreshing() {
        // Same main-thread-only rule as showRefreshing.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            try {
                swipeRefresh.setRefreshing(false);
            } catch (Exception ignore) {
            }
        }
    }

    //********************************************************************************************//
    //  Getters
    //********************************************************************************************//

    ViewGroup getTipBox() {
        return tipBox;
    }

    /**
     * The list itself is the content that the controller swaps with the tip box.
     */
    View getContentView() {
        return getRecyclerView();
    }

    //********************************************************************************************//
    //  View CallBack
    //********************************************************************************************//

    @Override
    protected int getLayoutId() {
        return R.layout.common_refreshlist_fragment;
    }

    @Override
    protected int getListViewId() {
        return R.id.common_ListView;
    }

    protected int getSwipeLayoutId() {
        return R.id.common_swipe_layout;
    }

    protected int getTipBoxId() {
        return R.id.common_tip_box;
    }

}
