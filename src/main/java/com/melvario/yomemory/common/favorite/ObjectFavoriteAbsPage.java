/*
 * Shows favourite objects gathered from several books and keeps the toolbar, tag filter and stored
 * favourite records in step with a FavoriteList model. loadData makes sure the filter config is
 * loaded, then loadAllData reads favourite records from ObjectFavoriteDao, opens each book once
 * per load, resolves every record to its object and hands the items to the model under a write
 * lock. Toolbar clicks run on a background thread, change the model's options, save them and call
 * notifyChange, while releaseView redraws titles, icons and sort state. Removing an item updates
 * the stored delete time and posts a sticky event tagged "YoObject", and any page that resumes
 * while such an event is present reloads its data.
 */
package com.melvario.yomemory.common.favorite;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.ui.BookItemSetPage;
import com.melvario.yomemory.common.book.ui.filter.MultiBookFilterPage;
import com.melvario.yomemory.common.book.ui.filter.PickListener;
import com.melvario.yomemory.common.book.ui.filter.PickModel;
import com.melvario.yomemory.common.book.ui.filter.PickPageHolder;
import com.melvario.yomemory.common.book.ui.filter.PickRefresher;
import com.melvario.yomemory.common.book.ui.map.tag.TagMapHelper;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.database.AuthorDatabaseManager;
import com.melvario.yomemory.common.database.ObjectFavoriteDao;
import com.melvario.yomemory.common.database.ObjectFavoriteTable;
import com.melvario.yomemory.common.ui.ListStyle;
import com.melvario.yomemory.common.util.ToolbarMenuBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.EventType;
import org.melvario.a.query.Condition;
import org.melvario.a.query.Operator;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.model.DrawableFactory;
import org.melvario.model.Pair;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.UiUtil;
import org.melvario.util.ThreadMode2;

public abstract class ObjectFavoriteAbsPage
        extends BookItemSetPage<FavoriteItem, PickModel, FavoriteList, FavoriteListPage>
        implements PickPageHolder {
    // internal locking
    protected final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Reached through getFilterListener, and also called from FilterConfigLoader.onChanged, so a
     * filter change recomputes the picked data for the selected tag.
     */
    private final FilterChangeListener filterListener = new FilterChangeListener();
    /**
     * The same loader serves as both the filter page returned by getPage and the pick listener
     * returned by getListener.
     */
    private FilterConfigLoader filterLoader = new FilterConfigLoader(this);
    private EditMenuItem editItem = new EditMenuItem();
    private StyleMenuItem styleItem = new StyleMenuItem();
    private FilterMenuItem filterItem = new FilterMenuItem();
    /**
     * Load state whose menu is currently inflated; null forces the next releaseView to clear and
     * re-inflate the menu, which is why onResume and onCreateToolbarMenu reset it.
     */
    private StatefulModel.LoadState lastState = null;

    @Override
    public FavoriteListPage createMvcView() {
        return newPresenter();
    }

    @Override
    protected boolean handleBackPress() {
        // The back press counts as handled only when closeFilterDrawer reports that it handled it.
        return getControllerView().closeFilterDrawer();
    }

    public final FavoriteListPage newPresenter() {
        return new FavoriteListPage(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        lastState = null;
        // Pending favourite changes are checked before registering, so a change posted while this
        // page was paused leads to a reload when it resumes.
        checkStickyEvents();
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While unregistered this page gets no events; a sticky favourite change posted meanwhile
        // is found instead by checkStickyEvents on the next resume.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void loadData() {
        FavoriteList favList = getModel();
        // The tag filter config is requested before the items are read, because dismissProgress in
        // FilterConfigLoader needs the filter state to build the tag index.
        filterLoader.ensureLoaded();
        if (getHostActivity() == null) {
            favList.setStatus(StatefulModel.LoadState.LOAD_FAILED_LOCAL);
            return;
        }
        loadAllData();
    }

    @NonNull
    @Override
    public MultiBookFilterPage getPage() {
        return filterLoader;
    }

    @NonNull
    public PickRefresher getFilterListener() {
        return filterListener;
    }

    @NonNull
    @Override
    public PickListener getListener() {
        return filterLoader;
    }

    /**
     * Reads every matching favourite record, turns it into a FavoriteItem and replaces the model's
     * contents, then sets the status and notifies the view.
     */
    private void loadAllData() {
        FavoriteList favList = getModel();
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            favList.setStatus(StatefulModel.LoadState.LOAD_FAILED_LOCAL);
            return;
        }
        final ObjectFavoriteDao dao = AuthorDatabaseManager.getInstance().getTable(ObjectFavoriteDao.class);
        List<FavoriteItem> list = new ArrayList<>();
        Map<Long, BookAccessor> map = new HashMap<>();
        BookAccessor context;
        DynamicObject data;
        long bookId;
        // In a delete list only records with a delete time above 0 are read, for example 1500;
        // otherwise only those with 0 or less are read, so each record appears in exactly one of
        // the two lists.
        for (ObjectFavoriteTable.FavoriteRecord deleted : dao.query(new Condition[]{new Condition(
                ObjectFavoriteTable.DELETE_TIME,
                favList.isDeleteList() ? Operator.LARGER : Operator.SMALLER_OR_EQUAL, 0)})) {
            bookId = deleted.getBookId();
            context = map.get(bookId);
            // Book contexts are cached per book id for this load only. A book that fails to open
            // skips the record and is not cached, so the next record from that book tries to open
            // it again.
            if (context == null) {
                try {
                    context = BookFactory.openBookContext(bookId);
                } catch (Exception e) {
                    continue;
                }
                map.put(bookId, context);
            }
            data = (DynamicObject) context.getBookConfig().find(deleted);
            if (data == null) {
                // the favorite points to an object that no longer exists
                dao.removeFavorite(bookId, deleted);
            } else {
                // The item keeps both the favourite time and the delete time, which the time sort
                // orders can use.
                list.add(FavoriteItem.create(activity, bookId, TagCache.forController(this), data, deleted.getTime(),
                        deleted.getDeleteTime()));
            }
        }
        // Two loads can run at once (the first one and a reload for pending favourite changes).
        lock.writeLock().lock();
        try {
            favList.updateFavorites(list, map);
        } finally {
            lock.writeLock().unlock();
        }
        // The same flag is raised again when the filter changes, in FilterChangeListener.
        favList.markChanged(256);
        // update state
        favList.setStatus(list.isEmpty() ? StatefulModel.LoadState.EMPTY : StatefulModel.LoadState.NORMAL);
        // notify
        notifyChange("loadAllData");
    }

    @Override
    protected Map<EncryptedBook, List<FavoriteItem>> postModelChange(@NonNull TagTypeShowNode.Node node) {
        // Items grouped by book for the node's source. Only nodes of type Ability are narrowed by
        // tag selection, using each item's DynamicObject for the tag test; any other node gets the
        // whole map back.
        Map map = getModel().getDataByKey(node.getSource());
        if (TagTypeShowNode.Node.Ability.class.isInstance(node)) {
            return TagMapHelper.filterByTagSelection((TagTypeShowNode.Node.Ability) node, map,
                    new TagMapHelper.ItemConverter<FavoriteItem>() {
                @NonNull
                @Override
                public DynamicObject convert(@NonNull FavoriteItem object) {
                    return object.getData();
                }
            });
        } else {
            return map;
        }
    }

    @Override
    public final boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        // A new toolbar has none of the earlier menu, so lastState is cleared to make releaseView
        // inflate one.
        lastState = null;
        toolbar.setOnMenuItemClickListener(getMenuHandler());
        releaseView();
        return true;
    }

    /**
     * Brings the toolbar title, menu resource, toggle icons, sort checkmark and "other" title in
     * line with the model. It can be called repeatedly and does nothing when there is no toolbar.
     */
    void releaseView() {
        final Toolbar toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        final FavoriteList favList = getModel();
        MenuActionHandler handler = getMenuHandler();
        toolbar.setTitle(DrawableFactory.resolve(handler.getTitle()));
        StatefulModel.LoadState state = favList.getStatus();
        // The menu is rebuilt only when the load state changes. For example, EMPTY to NORMAL swaps
        // the empty menu for the full one, while a second call in NORMAL keeps the existing items
        // and their checked states.
        if (state != lastState) {
            lastState = state;
            toolbar.getMenu().clear();
            int res = handler.getMenuRes(state);
            // A resource id of 0 leaves the toolbar without a menu.
            if (res != 0) {
                toolbar.inflateMenu(res);
            }
        }
        styleItem.bindMenuIcon();
        editItem.bindMenuIcon();
        filterItem.bindMenuIcon();
        FavoriteList.SortOrder order = favList.getFavoriteOptions().getSort();
        // sort
        Menu menu = toolbar.getMenu();
        MenuItem item;
        // The sort button exists only in some menu resources. When it is present, the four sort
        // entries looked up below must be present too.
        item = menu.findItem(R.id.menu_list_sort);
        if (item != null) {
            // Each sort order checks its own entry and gives the sort button a matching title and
            // icon, so the button shows the current order.
            switch (order) {
                case NAME_ASC:
                    menu.findItem(R.id.menu_fav_sort_by_type_asc).setChecked(true);
                    item.setTitle(R.string.fav_list_sort_type_asc);
                    item.setIcon(R.drawable.ic_sort_word_asc_white_24dp);
                    break;
                case NAME_DESC:
                    menu.findItem(R.id.menu_fav_sort_by_type_desc).setChecked(true);
                    item.setTitle(R.string.fav_list_sort_type_desc);
                    item.setIcon(R.drawable.ic_sort_word_desc_white_24dp);
                    break;
                case TIME_ASC:
                    menu.findItem(R.id.menu_fav_sort_by_time_asc).setChecked(true);
                    item.setTitle(R.string.fav_list_sort_time_asc);
                    item.setIcon(R.drawable.ic_sort_time_asc_white_24dp);
                    break;
                case TIME_DESC:
                    menu.findItem(R.id.menu_fav_sort_by_time_desc).setChecked(true);
                    item.setTitle(R.string.fav_list_sort_time_desc);
                    item.setIcon(R.drawable.ic_sort_time_desc_white_24dp);
                    break;
                default:
                    break;
            }
        }
        // other
        item = toolbar.getMenu().findItem(R.id.menu_list_other);
        if (item != null) {
            item.setTitle(DrawableFactory.resolve(handler.getOtherTitle()));
        }
    }

    /**
     * Saves the new sort order, marks the list changed and notifies the view. toggleEditMode and
     * toggleListStyle follow the same save, mark, notify order.
     */
    private void changeSort(@NonNull FavoriteList.SortOrder order) {
        final FavoriteList list = getModel();
        list.getFavoriteOptions().setSort(order);
        saveUiOption();
        list.markChanged(4);
        notifyChange("changeSort");
    }

    void toggleEditMode() {
        final FavoriteList list = getModel();
        list.getFavoriteOptions().setEditMode(!list.getFavoriteOptions().isEditMode());
        saveUiOption();
        list.markChanged(4);
        notifyChange("changeEditMode");
    }

    private void toggleListStyle() {
        final FavoriteList list = getModel();
        ListStyle style = list.getFavoriteOptions().getStyle();
        // Only two styles are used: SMALL_ICON turns into LIST, and any other style turns into
        // SMALL_ICON.
        style = ListStyle.SMALL_ICON == style ? ListStyle.LIST : ListStyle.SMALL_ICON;
        list.getFavoriteOptions().setStyle(style);
        saveUiOption();
        list.markChanged(4);
        notifyChange("changeListStyle");
    }

    /**
     * Handles toolbar clicks for all subclasses, which supply the menu resource for each load
     * state, the title, the "other" title and the "other" action.
     */
    protected abstract class MenuActionHandler implements Toolbar.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            // The checkmark is set at once on the calling thread, before the background work that
            // records the choice.
            item.setChecked(true);
            // The option changes run on a background thread because they save options. The toggles
            // that touch views (toggleFilter and the empty case in removeObject) post that work
            // back to the main thread.
            UiUtil.runOnThread(getPageName() + ".onMenuItemClick", ThreadMode2.ASYNC, new Runnable() {
                @Override
                public void run() {
                    switch (item.getItemId()) {
                        case R.id.menu_fav_sort_by_type_asc:
                            changeSort(FavoriteList.SortOrder.NAME_ASC);
                            break;
                        case R.id.menu_fav_sort_by_type_desc:
                            changeSort(FavoriteList.SortOrder.NAME_DESC);
                            break;
                        case R.id.menu_fav_sort_by_time_asc:
                            changeSort(FavoriteList.SortOrder.TIME_ASC);
                            break;
                        case R.id.menu_fav_sort_by_time_desc:
                            changeSort(FavoriteList.SortOrder.TIME_DESC);
                            break;
                        case R.id.menu_list_style:
                            toggleListStyle();
                            break;
                        case R.id.menu_list_edit:
                            toggleEditMode();
                            break;
                        case R.id.menu_list_filter:
                            toggleFilter();
                            break;
                        case R.id.menu_list_other:
                            onOtherMenuClick();
                            break;
                        default:
                            break;
                    }
                }
            });
            // Every click is reported as consumed, including ids the switch ignores.
            return true;
        }

        protected abstract int getMenuRes(StatefulModel.LoadState state);

        protected abstract Message2 getTitle();

        protected abstract Message2 getOtherTitle();

        protected abstract void onOtherMenuClick();
    }

    /**
     * Returns true when the stored delete time could not be updated, leaving the list untouched.
     * Returns false after the item has been moved out of this list and the picks, tag index and
     * status have been refreshed.
     */
    boolean removeObject(@NonNull FavoriteItem item) {
        lock.writeLock().lock();
        try {
            final FavoriteList list = getModel();
            ObjectFavoriteDao table;
            table = AuthorDatabaseManager.getInstance().getTable(ObjectFavoriteDao.class);
            // The last argument is true only in the live list, which tells the table which
            // direction the item moves between the live list and the recycle bin.
            if (!table.updateDeleteTime(item.getBookId(), item.getData(), !list.isDeleteList())) {
                return true;
            }
            // A delete list posts a Removed change and the live list posts an Added change,
            // carrying the item's key and object.
            FavoriteChange change = list.isDeleteList() ? new FavoriteChange.Removed<>(item.getKey(), item.getData())
                    : new FavoriteChange.Added<>(item.getKey(), item.getData());
            // Posted as sticky with the "YoObject" tag, so checkStickyEvents in any page that
            // resumes later reloads its data.
            EventBus.getDefault().postSticky(change, "YoObject");
            list.removeFavorite(item);

            // The cached picks are dropped and rebuilt for the selected tag only, so the filtered
            // view no longer holds the removed item.
            list.clearPicked();
            TagTypeShowNode selectedNode = list.getPickState().getTagFilter().getSelectedTag();
            list.putPicked(TagTypeShowNode.nodeKey(selectedNode), collectPages(selectedNode));
            list.rebuildTagIndex();
            // When the last item goes, the status becomes EMPTY and the toolbar refresh runs on
            // the main thread. Because lastState differs, releaseView then switches to the empty
            // menu.
            if (list.getObjectFavorite().isEmpty()) {
                list.setStatus(StatefulModel.LoadState.EMPTY);
                UiUtil.runOnThread(getPageName() + ".empty", ThreadMode2.MAIN, new Runnable() {
                    @Override
                    public void run() {
                        releaseView();
                    }
                });
            }

            notifyChange("editObject");
        } finally {
            lock.writeLock().unlock();
        }
        return false;
    }

    private void checkStickyEvents() {
        if (getHostActivity() == null) {
            return;
        }
        // At most one reload starts however many matching events there are, because the loop stops
        // at the first event tagged "YoObject" that holds a FavoriteChange.
        for (EventType event : EventBus.getDefault().getStickyEvents()) {
            if (!"YoObject".equals(event.tag)
                    || !FavoriteChange.class.isAssignableFrom(event.event.getClass())) {
                continue;
            }
            loadDataAsync("consumeFavoriteEvent()");
            break;
        }
    }

    /**
     * Toggles the filter option, then opens or closes the filter drawer and updates the filter menu icon.
     */
    private void toggleFilter() {
        // The old value decides what the drawer does: if the filter was on, the drawer closes.
        final boolean filterOn = getModel().getFavoriteOptions().isFilter();
        getModel().getFavoriteOptions().setFilter(!filterOn);
        // The drawer and icon are changed on the main thread because this method runs from the
        // background click handler.
        UiUtil.runOnThread(getPageName() + ".switchFilter", ThreadMode2.MAIN, new Runnable() {
            @Override
            public void run() {
                FavoriteListPage page = getControllerView();
                if (page == null) {
                    return;
                }
                if (filterOn) {
                    page.closeFilterDrawer();
                } else {
                    page.openFilterDrawer();
                }
                filterItem.bindMenuIcon();
            }
        });
    }

    @NonNull
    protected abstract MenuActionHandler getMenuHandler();

    /**
     * Rebuilds the picked data for the selected tag only when none is cached, then always marks
     * the list changed and notifies the view, all on a background thread.
     */
    private class FilterChangeListener implements PickRefresher {
        @Override
        public void refresh() {
            UiUtil.runOnThread(ObjectFavoriteAbsPage.this.getPageName() + ".onFilterChange", ThreadMode2.ASYNC,
                    new Runnable() {
                @Override
                public void run() {
                    FavoriteList favList = ObjectFavoriteAbsPage.this.getModel();
                    TagTypeShowNode selectedNode = favList.getPickState().getTagFilter().getSelectedTag();
                    if (favList.getPickedData(selectedNode) == null) {
                        favList.markChanged(4);
                        favList.putPicked(TagTypeShowNode.nodeKey(selectedNode),
                                ObjectFavoriteAbsPage.this.collectPages(selectedNode));
                    }
                    favList.markChanged(256);
                    ObjectFavoriteAbsPage.this.notifyChange("onFilterChange");
                }
            });
        }
    }

    /**
     * Loads the tag filter config for this page; this page is passed to the base class in both of
     * its roles.
     */
    private class FilterConfigLoader extends MultiBookFilterPage<FavoriteList, ObjectFavoriteAbsPage> {
        private FilterConfigLoader(@NonNull ObjectFavoriteAbsPage page) {
            super(page, page);
        }

        @Override
        protected void dismissProgress() {
            FavoriteList list = ObjectFavoriteAbsPage.this.getModel();
            // Loading counts as failed only when no tag is selected and the tag filter has not
            // loaded; then the status becomes LOAD_FAILED_LOCAL instead of the index being
            // rebuilt.
            if (list.getSelectedTag() == null && !list.getPickState().getTagFilter().isLoaded()) {
                list.setStatus(StatefulModel.LoadState.LOAD_FAILED_LOCAL);
                ObjectFavoriteAbsPage.this.notifyChange("afterLoadTagFilterConfigFailed");
            } else {
                list.rebuildTagIndex();
                list.markChanged(4);
                list.markChanged(256);
                list.markChanged(512);
                ObjectFavoriteAbsPage.this.notifyChange("afterLoadTagFilterConfigSuccess");
            }
        }

        @Override
        public void onChanged() {
            ObjectFavoriteAbsPage.this.getFilterListener().refresh();
        }
    }

    /**
     * Toolbar button whose icon follows a model value, with the icon for each value given as a
     * drawable resource.
     */
    private abstract class MenuToggle<V> extends ToolbarMenuBinder<V> {
        private final Map<V, DrawableDescriptor> icons = new HashMap<>();

        @SafeVarargs
        protected MenuToggle(int itemId, Pair<V, Integer>... pairs) {
            // The listener is taken from getMenuHandler while this page is still being constructed.
            super(itemId, ObjectFavoriteAbsPage.this.getMenuHandler());
            // If two pairs share a value, the later one wins. A value with no pair gets a null
            // icon from toDescriptor.
            for (Pair<V, Integer> pair : pairs) {
                icons.put(pair.getFirst(), DrawableDescriptor.fromResource(pair.getSecond()));
            }
        }

        @Override
        @Nullable
        protected Toolbar getToolbar() {
            return ObjectFavoriteAbsPage.this.getToolbar();
        }

        @Override
        protected DrawableDescriptor toDescriptor(@NonNull V value) {
            return icons.get(value);
        }
    }

    /**
     * Shows the done icon while edit mode is on and the edit icon while it is off.
     */
    private class EditMenuItem extends MenuToggle<Boolean> {
        @NonNull
        @Override
        protected Boolean getValue() {
            return isEditMode();
        }

        protected EditMenuItem() {
            super(R.id.menu_list_edit,
                    new Pair<>(true, R.drawable.ic_done_white_24dp),
                    new Pair<>(false, R.drawable.ic_edit_white_24dp)
            );
        }

        @NonNull
        protected Boolean isEditMode() {
            return ObjectFavoriteAbsPage.this.getModel().getFavoriteOptions().isEditMode();
        }
    }

    /**
     * Each style shows the icon named for the other style, matching what toggleListStyle switches
     * to.
     */
    private class StyleMenuItem extends MenuToggle<ListStyle> {
        @NonNull
        @Override
        protected ListStyle getValue() {
            return getStyle();
        }

        protected StyleMenuItem() {
            super(R.id.menu_list_style,
                    new Pair<>(ListStyle.SMALL_ICON, R.drawable.ic_view_list_white_24dp),
                    new Pair<>(ListStyle.LIST, R.drawable.ic_view_module_white_24dp)
            );
        }

        @NonNull
        protected ListStyle getStyle() {
            return ObjectFavoriteAbsPage.this.getModel().getFavoriteOptions().getStyle();
        }
    }

    /**
     * Shows the close icon while the filter is on and the filter icon while it is off.
     */
    private class FilterMenuItem extends MenuToggle<Boolean> {
        @NonNull
        @Override
        protected Boolean getValue() {
            return isFilterOn();
        }

        protected FilterMenuItem() {
            super(R.id.menu_list_filter,
                    new Pair<>(true, R.drawable.ic_close_white_24dp),
                    new Pair<>(false, R.drawable.ic_filter_white_24dp)
            );
        }

        @NonNull
        protected Boolean isFilterOn() {
            return ObjectFavoriteAbsPage.this.getModel().getFavoriteOptions().isFilter();
        }
    }
}
