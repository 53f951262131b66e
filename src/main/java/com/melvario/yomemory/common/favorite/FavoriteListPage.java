/*
 * Shows the favorites list inside a drawer layout whose right-hand drawer holds a tag filter.
 * Model events rebuild the list and, after a 1 ms post, either reload the filter view or rerun the
 * drawer action. When the drawer is open, that follow-up is held in the drawer callback's state
 * and applied when it closes. Items come from the model's picked data, are limited to selected
 * books and sorted by the chosen order, then shown as grid icons or list rows. In edit mode a
 * removal runs on a worker thread under a write lock, and the reloaded items are handed back to
 * the UI thread.
 */
package com.melvario.yomemory.common.favorite;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.filter.BookSelection;
import com.melvario.yomemory.common.book.ui.filter.FilterLayoutSpec;
import com.melvario.yomemory.common.book.ui.filter.MapFilterPagePlug;
import com.melvario.yomemory.common.book.ui.filter.PickPageHolder;
import com.melvario.yomemory.common.book.ui.tag.node.MergerProvider;
import com.melvario.yomemory.common.book.ui.tag.node.TagFilterBase;
import com.melvario.yomemory.common.book.ui.tag.node.TagMerger;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickFilter;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.ui.ListStyle;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.ObservingListAdapter;
import com.melvario.yomemory.common.ui.RecyclerListController;
import com.melvario.yomemory.common.ui.decoration.OrientedDividerDecoration;
import com.melvario.yomemory.common.util.DrawerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.util.ThreadMode2;
import org.melvario.ui.UiUtil;
import org.melvario.ui.adapter.ItemAdapter;

/**
 * Object list.
 */
public class FavoriteListPage
        extends RecyclerListController<FavoriteItem, FavoriteList>
        implements MergerProvider {

    @NonNull
    private final TagMerger merger = new SelectionListener();
    @NonNull
    private final DrawerCallback drawerListener = new DrawerCallback();
    /**
     * The write lock is held for the whole of each removal, so removals started from separate
     * clicks run one at a time.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    private DrawerLayout drawerLayout;
    private View filterMargin;
    private LinearLayout filterBox;
    @NonNull
    private final TagPickFilter<FavoriteList> drawerAction = new TagPickFilter<FavoriteList>(this, this, 5) {
        @Override
        protected void onTagChanged() {
            closeFilterDrawer();
        }

    };

    @NonNull
    private final MapFilterPagePlug<FavoriteList> filterHelper;

    /**
     * The filter helper is built here because it takes drawerAction, which the field initializer
     * has already set by the time the constructor body runs.
     */
    protected FavoriteListPage(@NonNull ObjectFavoriteAbsPage owner) {
        super(owner);
        filterHelper = new FilterHelper(this, drawerAction);
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager createLayoutManager(@NonNull Activity activity) {
        // The small-icon style uses a 5-column grid; every other style uses a vertical list.
        if (ListStyle.SMALL_ICON == getModel().getFavoriteOptions().getStyle()) {
            return new GridLayoutManager(activity, 5);
        } else {
            return new LinearLayoutManager(activity);
        }
    }

    @Override
    protected ItemAdapter createAdapter() {
        return createFavoriteAdapter();
    }

    protected MultiTypeAdapter<FavoriteItem, ? extends RecyclerListController<FavoriteItem, FavoriteList>> createFavoriteAdapter() {
        return new FavoriteAdapter(this);
    }

    @Nullable
    @Override
    protected List<? extends RecyclerView.ItemDecoration> createItemDecorations(@NonNull Activity activity) {
        return Collections.singletonList(new OrientedDividerDecoration(activity, 1));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.obj_fav_list;
    }

    @Override
    protected int getListViewId() {
        return R.id.obj_fav_list_view;
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        // Without an activity no view is created and null is returned.
        if (getActivity() == null) {
            return null;
        }
        ViewGroup view = super.createView(inflater, container);
        drawerLayout = (DrawerLayout) findView(view, R.id.obj_fav_list_drawer);
        // The drawer listener is added before any open or close can happen, so its drawer state
        // covers the whole life of the view.
        drawerLayout.addDrawerListener(drawerListener);
        filterMargin = findView(view, R.id.obj_fav_list_filter_margin);
        DrawerHelper.bindDrawer(drawerLayout, filterMargin, Gravity.RIGHT);
        filterBox = (LinearLayout) findView(view, R.id.obj_fav_list_filter_box);
        return view;
    }

    @Override
    public void onModelEvent(@NonNull Model.BaseEvent event) {
        // Model events that arrive after the owner is gone are ignored.
        final ObjectFavoriteAbsPage owner = (ObjectFavoriteAbsPage) getOwner();
        if (owner == null) {
            return;
        }
        final FavoriteList model = getModel();
        // Change flags 4 and 256 both rebuild the list right away; the filter follow-up waits for
        // the posted runnable.
        if (model.isChanged(4) || model.isChanged(256)) {
            setupList();
        }

        // The view is released before the drawer work is posted, so the owner is told about the
        // list right away.
        owner.releaseView();
        // The work is posted on the drawer layout with a 1 ms delay, so the drawer state it checks
        // is read after this call returns.
        drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (model.isFirstShow()) {
                    reloadFilterView();
                }

                // Flag 256 takes precedence over 512 both here and in the drawer callback, so only
                // one follow-up is applied per event.
                if (drawerLayout.isDrawerVisible(Gravity.RIGHT)) {
                    // drawer is open: remember the change and apply it once the drawer is closed
                    if (model.isChanged(256)) {
                        drawerListener.drawerState = 256;
                    } else if (model.isChanged(512)) {
                        drawerListener.drawerState = 512;
                    }
                } else {
                    if (model.isChanged(256)) {
                        reloadFilterView();
                    } else if (model.isChanged(512)) {
                        runDrawerAction();
                    }
                }

                // Runs after the change checks above, because the flags they read are cleared
                // here.
                model.markShown();
                model.clearChanges();
            }
        }, 1);
    }

    @NonNull
    @Override
    public TagMerger getMerger() {
        return merger;
    }

    /**
     * The old filter content is removed first; when a new view cannot be built, the box stays
     * empty.
     */
    private void reloadFilterView() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        filterBox.removeAllViews();
        View filterView = createFilterView(activity);
        if (filterView != null) {
            filterBox.addView(filterView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    boolean isFilterDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.RIGHT);
    }

    /**
     * Returns whether the drawer was already open, so false means an open was just requested.
     */
    boolean openFilterDrawer() {
        boolean r = isFilterDrawerOpen();
        if (!r) {
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
        return r;
    }

    /**
     * Returns true only when the drawer was open and a close was requested.
     */
    boolean closeFilterDrawer() {
        boolean r = drawerLayout.isDrawerOpen(Gravity.RIGHT);
        if (r) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
        return r;
    }

    /**
     * Inflates the renderer's layout and fills its top and bottom boxes with the positive and
     * negative picker views from the filter helper. A missing box is skipped, along with the views
     * meant for it, and null views are skipped. The inflated root is always returned, even when
     * both boxes are missing.
     */
    private final View createFilterView(@NonNull Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        FilterLayoutSpec renderer = filterHelper.getRenderer();
        ViewGroup rootView = (ViewGroup) inflater.inflate(renderer.layoutId, null);
        ViewGroup posBox = (ViewGroup) findView(rootView, renderer.topBoxId);
        ViewGroup negBox = (ViewGroup) findView(rootView, renderer.bottomBoxId);
        View anchor = findView(rootView, renderer.middleLineId);
        // Existing children of both boxes are cleared, so only the views from the picker below
        // appear.
        if (posBox != null) {
            posBox.removeAllViews();
        }
        if (negBox != null) {
            negBox.removeAllViews();
        }
        List<View> positive = new ArrayList<>();
        List<View> negative = new ArrayList<>();
        filterHelper.showPicker(activity, positive, negative, anchor);
        if (posBox != null || negBox != null) {
            if (posBox != null) {
                for (View box : positive) {
                    if (box == null) {
                        continue;
                    }
                    posBox.addView(box, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
            if (negBox != null) {
                for (View box : negative) {
                    if (box == null) {
                        continue;
                    }
                    negBox.addView(box, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        }
        return rootView;
    }

    final void runDrawerAction() {
        drawerAction.refreshPager();
    }

    /**
     * Used only in edit mode. It returns true at once, before the removal runs, so the holder
     * swaps its toggle icon straight away.
     */
    private class EditListener implements FavoriteViewHolder.ActionListener<FavoriteItem> {
        @Override
        public boolean onAction(@NonNull final FavoriteItem item) {
            // Removal runs on a worker thread. The index taken before the removal only checks
            // that the item is listed.
            UiUtil.runOnThread("Edit object favorite: " + item.getKey(), ThreadMode2.ASYNC, new Runnable() {
                @Override
                public void run() {
                    final ObjectFavoriteAbsPage owner = (ObjectFavoriteAbsPage) getOwner();
                    if (owner == null) {
                        return;
                    }
                    // Both the list check and the reload happen under the write lock, so a second
                    // removal cannot run between them.
                    lock.writeLock().lock();
                    try {
                        final int index = indexOf(item);
                        // An item that is no longer listed, for example one already removed by an
                        // earlier click, is skipped.
                        if (index < 0) {
                            return;
                        }
                        // A true result from removeObject ends the work here; the reload and the
                        // UI update below run only when it returns false.
                        if (owner.removeObject(item)) {
                            return;
                        }
                        final FavoriteAdapter adapter = (FavoriteAdapter) getOrCreateAdapter();
                        // The items are read after this removal, and the RecyclerView's items are
                        // replaced and the removal signalled on the UI thread, where it reads them.
                        // Nothing is signalled once the favorites are empty.
                        final List<? extends MultiTypeAdapter.ViewTypeItem<FavoriteItem>> items =
                                adapter.loadItems(FavoriteListPage.this);
                        // Read on the worker thread, so the UI-thread runnable uses the state as
                        // it was right after this removal.
                        final boolean signal = !getModel().getObjectFavorite().isEmpty();
                        getRecyclerView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The item's old position in the list still shown, which an
                                // earlier removal may have replaced since the index above.
                                final int shown = indexOf(item);
                                // The items are replaced before the removal is signalled, so the
                                // adapter's data already matches the notification.
                                adapter.ensureItems(items);
                                if (signal) {
                                    adapter.notifyItemRemoved(shown);
                                }
                            }
                        }, 1L);
                    } finally {
                        lock.writeLock().unlock();
                    }
                }
            });
            return true;
        }
    }

    /**
     * The item's key is parsed as a Uri and opened through the fragment factory's default
     * handling; nothing happens without an owner or host activity.
     */
    private class OpenListener implements FavoriteViewHolder.ItemClickListener<FavoriteItem> {
        @Override
        public void onItemClick(@NonNull FavoriteItem item) {
            ObjectFavoriteAbsPage ownerFragment = (ObjectFavoriteAbsPage) getOwner();
            if (ownerFragment == null) {
                return;
            }
            FragmentActivity activity = ownerFragment.getHostActivity();
            if (activity == null) {
                return;
            }
            FragmentFactory.handleUriDefault(ownerFragment, activity, Uri.parse(item.getKey()));
        }
    }

    /**
     * Stores the current tag as the model's selected tag and asks the owner's filter listener to
     * refresh. It returns the old node unchanged, so the merge result never takes the new tag.
     */
    private class SelectionListener implements TagMerger {
        @Override
        public TagTypeShowNode mergeTags(@Nullable TagTypeShowNode old, @Nullable TagTypeShowNode current) {
            closeFilterDrawer();
            ObjectFavoriteAbsPage sf = (ObjectFavoriteAbsPage) getOwner();
            // model process
            getModel().getPickState().getTagFilter().setSelectedTag(current);
            // filter process
            if (sf != null) {
                sf.getFilterListener().refresh();
            }
            return old;
        }
    }

    private class DrawerCallback extends DrawerLayout.SimpleDrawerListener {
        /**
         * Holds 0x100 or 0x200, the same values as change flags 256 and 512, set while the drawer
         * is visible. It is reset to 0 after each close, so a pending change is applied only once.
         */
        private volatile int drawerState = 0;

        @Override
        public void onDrawerOpened(View drawerView) {
            ObjectFavoriteAbsPage owner = (ObjectFavoriteAbsPage) getOwner();
            if (owner == null) {
                return;
            }
            // The options' filter flag is true only while the drawer is open; onDrawerClosed sets
            // it back to false.
            getModel().getFavoriteOptions().setFilter(true);
            owner.releaseView();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            ObjectFavoriteAbsPage owner = (ObjectFavoriteAbsPage) getOwner();
            if (owner == null) {
                return;
            }
            // As in onModelEvent, 0x100 (256) reloads the filter view and takes precedence over
            // 0x200 (512).
            if ((drawerState & 0x100) != 0) {
                reloadFilterView();
            } else if ((drawerState & 0x200) != 0) {
                runDrawerAction();
            }
            drawerState = 0; // reset state.
            getModel().getFavoriteOptions().setFilter(false);
            owner.releaseView();
        }
    }

    /**
     * Turns the model's picked data into typed items and builds grid or list holders. The edit
     * listener is passed to holders only in edit mode.
     */
    private class FavoriteAdapter
            extends ObservingListAdapter<FavoriteItem, FavoriteList, FavoriteListPage> {

        @NonNull
        private final EditListener editCallback = new EditListener();

        @NonNull
        private final OpenListener openCallback = new OpenListener();

        @NonNull
        private final FavoriteViewHolder.LongClickListener<FavoriteItem> removeCallback;

        protected FavoriteAdapter(@NonNull final FavoriteListPage owner) {
            super(owner);
            // A long press on any item toggles the owner's edit mode.
            removeCallback = new FavoriteViewHolder.LongClickListener<FavoriteItem>() {
                @Override
                public boolean onLongClick(@NonNull FavoriteItem item) {
                    ObjectFavoriteAbsPage sf = (ObjectFavoriteAbsPage) owner.getOwner();
                    if (sf != null) {
                        sf.toggleEditMode();
                    }
                    return true;
                }
            };
        }

        @NonNull
        @Override
        protected List<? extends ViewTypeItem<FavoriteItem>> loadItems(@NonNull final FavoriteListPage lh) {
            List<ViewTypeItem<FavoriteItem>> items = new ArrayList<>();
            final FavoriteList model = FavoriteListPage.this.getModel();
            // Outside the NORMAL load state the list is empty.
            if (Model.LoadState.NORMAL != model.getStatus()) {
                return items;
            }
            List<FavoriteItem> objectList = new ArrayList<>();

            BookSelection c = model.getPickState().getSelection();
            // The picked data comes from the currently selected tag; a null map leaves the list
            // empty.
            Map<EncryptedBook, List<FavoriteItem>> selected = model.getPickedData(FavoriteListPage.this.getModel()
                    .getPickState().getTagFilter().getSelectedTag());
            if (selected != null) {
                for (Map.Entry<EncryptedBook, List<FavoriteItem>> entry : selected.entrySet()) {
                    // Only books whose sequence is selected in the pick state contribute their
                    // items.
                    if (!c.isSelected(entry.getKey().getSequence())) {
                        continue;
                    }
                    objectList.addAll(entry.getValue());
                }
                // Name orders compare the entity's name description first and fall back to time
                // only on a tie. Other orders use time alone, and the ascending flag flips the
                // sign in both cases.
                Collections.sort(objectList, new Comparator<FavoriteItem>() {
                    @Override
                    public int compare(FavoriteItem lhs, FavoriteItem rhs) {
                        FavoriteList.SortOrder sort = model.getFavoriteOptions().getSort();
                        if (FavoriteList.SortOrder.NAME_ASC == sort || FavoriteList.SortOrder.NAME_DESC == sort) {
                            int r = lhs.getData().getObject().getEntity().getNameDesc()
                                    .compareTo(rhs.getData().getObject().getEntity().getNameDesc());
                            if (r != 0) {
                                return sort.isAscending() ? r : (-r);
                            }
                        }
                        long time = lhs.getTime() - rhs.getTime();
                        // Takes the sign of the long difference instead of casting it to int, so
                        // large time gaps cannot overflow. For times 5 and 3, r is 1; a descending
                        // order makes it -1, so the newer item comes first.
                        int r = time > 0 ? 1 : (time == 0 ? 0 : -1);
                        return sort.isAscending() ? r : (-r);
                    }
                });
                for (FavoriteItem item : objectList) {
                    // Each item gets the holder class for the current style; createHolder then
                    // uses that class.
                    items.add(new ViewTypeItem<FavoriteItem>(
                            ListStyle.SMALL_ICON == model.getFavoriteOptions().getStyle() ?
                                    FavoriteIconItemHolder.class : FavoriteListItemHolder.class
                            , item));
                }
            }
            return items;
        }

        @Override
        protected ItemViewHolder createHolder(@NonNull Class type, @NonNull FavoriteListPage owner,
                                              @NonNull ViewGroup parent, @NonNull ViewGroup.LayoutParams childLayoutParams) {
            final FavoriteList model = FavoriteListPage.this.getModel();
            // The edit callback is passed only in edit mode, so holders built outside it hide
            // their remove box.
            if (FavoriteIconItemHolder.class == type) {
                return new FavoriteIconItemHolder(this, parent, openCallback
                        , model.getFavoriteOptions().isEditMode() ? editCallback : null, removeCallback);
            } else if (FavoriteListItemHolder.class == type) {
                return new FavoriteListItemHolder(this, parent, openCallback
                        , model.getFavoriteOptions().isEditMode() ? editCallback : null, removeCallback);
            } else {
                // Any other type gets no holder.
                return null;
            }
        }

        /**
         * Shows the items read from the model. EditListener calls this on the UI thread after a
         * removal.
         */
        private void ensureItems(@NonNull List<? extends ViewTypeItem<FavoriteItem>> items) {
            setItems(items);
        }
    }

    /**
     * Ties the generic filter plug to this page: the owner serves as the pick-page host, a filter
     * refresh closes the drawer, and a reload rebuilds the filter view.
     */
    private class FilterHelper extends MapFilterPagePlug<FavoriteList> {
        public FilterHelper(@NonNull FragmentView<FavoriteList> iView,
                            @NonNull TagFilterBase<FavoriteList> pagerAction) {
            super(iView, pagerAction);
        }

        @Nullable
        @Override
        protected PickPageHolder getPageHost() {
            // The owner is cast directly, so it must implement PickPageHolder.
            return (PickPageHolder) FavoriteListPage.this.getOwner();
        }

        @Override
        protected void refreshFilter() {
            closeFilterDrawer();
        }

        @Override
        protected void reloadFilter() {
            reloadFilterView();
        }
    }
}
