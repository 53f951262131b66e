/*
 * Drives the client search home screen: it fills a SearchCache model with the installed books,
 * saved and recent searches, favorited objects and one tile per ability tag group, and marks the
 * model EMPTY when no book is installed. On each resume it drains the sticky favorite events held
 * by the EventBus on a background thread, applying them to the model, before it registers for book
 * install, removal and icon mode events, each of which reloads everything. The package-private
 * open and search methods start the pages the view links to. ResultController supplies the list
 * view, and the empty-state tip whose download and refresh buttons call back into this page.
 */
package com.melvario.yomemory.common.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.TagFilterRequest;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.service.BookRef;
import com.melvario.yomemory.common.book.service.ServiceEvent;
import com.melvario.yomemory.common.book.style.PaintConfig;
import com.melvario.yomemory.common.book.ui.tag.node.ModeHolder;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.book.ui.jump.MultiIconData;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.pick.TagPickUtil;
import com.melvario.yomemory.common.database.AuthorDatabaseManager;
import com.melvario.yomemory.common.database.ObjectFavoriteDao;
import com.melvario.yomemory.common.database.ObjectFavoriteTable;
import com.melvario.yomemory.common.database.SearchFavoriteDao;
import com.melvario.yomemory.common.database.SearchHistoryTableManager;
import com.melvario.yomemory.common.favorite.FavoriteChange;
import com.melvario.yomemory.common.favorite.FavoriteItem;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.ui.RefreshListPageCtrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.EventType;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.cache.FileUtils;
import org.melvario.a.query.Condition;
import org.melvario.a.query.Operator;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.model.YoClass;
import org.melvario.addon.BaseAddon;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.AbstractModel;
import org.melvario.mvc.StatefulModel;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.DialogOptions;
import org.melvario.ui.TipAction;
import org.melvario.ui.TipViewBuilder;
import org.melvario.ui.UiUtil;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;
import org.melvario.util.ThreadMode2;

/**
 * client search home page
 */
public class ClientSearchHomePage extends RefreshListPageCtrl {
    /**
     * Passed to the search result pages; it ignores their result, so coming back from a search
     * does not reload this page.
     */
    private final ActivityResultCallback emptyCallback = new ActivityResultCallback.AsyncResultCallback() {
        @Override public void onActivityResult(int requestCode, @Nullable Intent data) {
        }
    };

    /**
     * Created lazily by getListController and returned as both the view adapter and the tip
     * builder, so both roles share one instance and its refresh counter.
     */
    private ResultController listController = null;

    @NonNull
    @Override protected YomController.StateViewFactory getViewAdapter() {
        return getListController();
    }

    @NonNull
    @Override public String getPageName() {
        return "ClientSearchHome";
    }

    @NonNull
    public Model onCreateModel(Uri uri) {
        return createModel(uri);
    }

    @NonNull
    public SearchCache createModel(Uri uri) {
        return new SearchCache();
    }

    @Override public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        // do nothing
        return false;
    }

    @Override public ModelHost createMvcView() {
        return createPageView();
    }

    public SearchHomeFragment createPageView() {
        return new SearchHomeFragment(this);
    }

    @NonNull
    protected TipViewBuilder getTipViewBuilder() {
        return getListController();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The favorite changes are applied and removed from the bus before registerSticky, so
        // registering can only deliver the sticky events that still match the subscriber methods
        // below. Changes posted as sticky while the page was paused are picked up here.
        UiUtil.runOnThread("ClientSearchHome.consumeEvent", ThreadMode2.ASYNC, new Runnable() {
            @Override
            public void run() {
                consumeObjFavEvents();
                consumeSearchEvents();
                EventBus.getDefault().registerSticky(ClientSearchHomePage.this);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so book and mode events are not handled while
        // paused.
        EventBus.getDefault().unregister(this);
    }

    @NonNull
    protected ResultController getListController() {
        if (listController == null) {
            listController = new ResultController(this);
        }
        return listController;
    }

    @Subscriber(mode = ThreadMode.ASYNC)
    private void onBookRemoved(BookRef bookRef) {
        loadData();
    }

    @Subscriber(mode = ThreadMode.ASYNC, tag = "BookInstall")
    private void onBookInstallFinish(ServiceEvent.EmptyEvent event) {
        loadData();
    }

    @Subscriber(mode = ThreadMode.ASYNC, tag = "BookInstall")
    private void onBookInstallResult(ServiceEvent.InstallResultEvent event) {
        loadData();
    }

    @Subscriber(mode = ThreadMode.ASYNC)
    private void onMultiIconShowConfigChange(ModeHolder event) {
        // The event is sticky, so it is removed here; otherwise the next registerSticky in
        // onResume would deliver it again and cause another full reload.
        EventBus.getDefault().removeStickyEvent(ModeHolder.class);
        loadData();
    }

    /**
     * Updates the in-memory object favorites from "YoObject"-tagged sticky FavoriteChange events
     * instead of rereading the database. Without a host activity it returns before removing the
     * events, so they stay on the bus for the next resume.
     */
    private void consumeObjFavEvents() {
        final FragmentActivity hostActivity = getHostActivity();
        if (hostActivity == null) {
            return;
        }
        final SearchCache model = (SearchCache) getModel();
        List<FavoriteItem> favoriteItems = model.getObjectFavorites();
        boolean changed = false;
        outer:
        for (EventType type : EventBus.getDefault().getStickyEvents()) {
            if (!"YoObject".equals(type.tag)) {
                continue;
            }
            if (!FavoriteChange.class.isAssignableFrom(type.event.getClass())) {
                continue;
            }
            // The class is compared exactly, so a subclass of Added or Removed is skipped here and
            // is still removed from the bus below.
            if (FavoriteChange.Added.class == type.event.getClass()) {
                final FavoriteChange.Added event = (FavoriteChange.Added) type.event;
                String key = (String) event.getId();
                DynamicObject object = (DynamicObject) event.getData();
                for (FavoriteItem item : favoriteItems) {
                    if (item.getKey().equals(key)) {
                        // The key is already in the list, so the labeled continue moves on to the
                        // next sticky event and no duplicate is added.
                        continue outer;
                    }
                }
                BookItemDescriptor descriptor = BookItemDescriptor.BookItemDescriptorFactory.parseDescriptorUrl(key);
                if (descriptor == null) {
                    // A key that does not parse as a book item descriptor is dropped, since the
                    // item needs a book id.
                    continue;
                }
                // Inserted at index 0 so the newest favorite comes first; the delete time is 0
                // because the item is live.
                favoriteItems.add(0, FavoriteItem.create(hostActivity, descriptor.getBookId(),
                        TagCache.forController(this), object, event.getTime(), 0L));
                changed = true;
                continue;
            }
            if (FavoriteChange.Removed.class == type.event.getClass()) {
                String key = (String) ((FavoriteChange.Removed) type.event).getId();
                FavoriteItem foundItem = null;
                for (FavoriteItem item : favoriteItems) {
                    if (item.getKey().equals(key)) {
                        foundItem = item;
                        break;
                    }
                }
                if (foundItem == null) {
                    continue;
                }
                // Only the first item with a matching key is removed; further events for keys not
                // in the list have no effect.
                favoriteItems.remove(foundItem);
                changed = true;
            }
        }
        // Both kinds are removed even when they were skipped, so each event is applied at most
        // once.
        EventBus.getDefault().removeStickyEvent(FavoriteChange.Added.class, "YoObject");
        EventBus.getDefault().removeStickyEvent(FavoriteChange.Removed.class, "YoObject");
        if (!changed) {
            return;
        }
        // The model is flagged and the view notified only when an item was actually added or
        // removed.
        model.markChanged(SearchCache.FAV_CHANGED);
        notifyChange("consumeObjFavEvent");
    }

    /**
     * The sets keep the net change per keyword, and the later event wins: for example, Added "cat"
     * then Removed "cat" leaves addKeys empty and removeKeys {"cat"}. They only decide whether to
     * reload; the data itself is reread from the database by fillSearchModel.
     */
    private void consumeSearchEvents() {
        final SearchCache model = (SearchCache) getModel();
        final Set<String> addKeys = new HashSet<>();
        final Set<String> removeKeys = new HashSet<>();
        for (EventType type : EventBus.getDefault().getStickyEvents()) {
            if (!"client_search".equals(type.tag)) {
                continue;
            }
            if (!FavoriteChange.class.isAssignableFrom(type.event.getClass())) {
                continue;
            }
            if (FavoriteChange.Added.class == type.event.getClass()) {
                String keyword = (String) ((FavoriteChange.Added) type.event).getId();
                addKeys.add(keyword);
                removeKeys.remove(keyword);
                continue;
            }
            if (FavoriteChange.Removed.class == type.event.getClass()) {
                String keyword = (String) ((FavoriteChange.Removed) type.event).getId();
                addKeys.remove(keyword);
                removeKeys.add(keyword);
            }
        }
        EventBus.getDefault().removeStickyEvent(FavoriteChange.Added.class, "client_search");
        EventBus.getDefault().removeStickyEvent(FavoriteChange.Removed.class, "client_search");
        if (addKeys.isEmpty() && removeKeys.isEmpty()) {
            return;
        }
        fillSearchModel(model);
        notifyChange("consumeSearchEvent");
    }

    /**
     * Runs off the UI thread, both from the async subscribers and from the loadDataAsync callers.
     * With no books, the status becomes EMPTY and the saved searches, favorites and tiles are left
     * as they were. Otherwise the valid books are merged first, then each list is refreshed, and
     * the status becomes NORMAL before the single notifyChange.
     */
    @Override
    protected void loadData() {
        final SearchCache model = (SearchCache) getModel();
        List<EncryptedBook> allBooks = BookFactory.Store.listAllBooks();
        if (allBooks.isEmpty()) {
            model.setStatus(StatefulModel.LoadState.EMPTY);
        } else {
            model.mergeValidBooks(allBooks);
            fillSearchModel(model);
            loadFavorites(model);
            loadTagMap(model);
            model.setStatus(StatefulModel.LoadState.NORMAL);
        }
        notifyChange("loadData");
    }

    @Override protected void reloadData() {
        loadDataAsync("reloadData()");
        // Besides reloading, a new tag filter load is requested, which loadTagMap reads back
        // through TagFilterRequest.load on the next load.
        new TagFilterRequest().request(false, false, true, null);
    }

    private void fillSearchModel(@NonNull SearchCache model) {
        // --- load search favorite data
        model.updateSearchFavorites(AuthorDatabaseManager.getInstance().getTable(SearchFavoriteDao.class).findAll());
        // Recent searches are read with findFavorited rather than findAll.
        model.updateRecentSearch(AuthorDatabaseManager.getInstance().getTable(SearchHistoryTableManager.class).findFavorited());
    }

    /**
     * Rebuilds the object favorite list from the database and replaces the model's list with it.
     * Without a host activity, the model keeps its old list. A record whose book cannot be opened
     * is skipped but kept in the database. A record whose object is no longer in its book is
     * deleted, so loading has a write side effect.
     */
    private void loadFavorites(@NonNull SearchCache model) {
        final FragmentActivity hostActivity = getHostActivity();
        if (hostActivity == null) {
            return;
        }
        final ObjectFavoriteDao favoriteDao = AuthorDatabaseManager.getInstance().getTable(ObjectFavoriteDao.class);
        List<FavoriteItem> items = new ArrayList<>();
        DynamicObject objectCls;
        for (final ObjectFavoriteTable.FavoriteRecord record : favoriteDao.query(//
                new Condition[]{new Condition(ObjectFavoriteTable.DELETE_TIME, Operator.EQUAL, 0)})) {
            if (record.getDeleteTime() > 0) {
                continue; // filter deleted value
            }
            final long bookId = record.getBookId();
            final BookAccessor ctx;
            try {
                ctx = BookFactory.openBookContext(bookId);
            } catch (Exception e) {
                continue;
            }
            objectCls = ctx.getBookConfig().getCache().loadObject(record);
            if (objectCls == null) {
                // object no longer found in the book
                favoriteDao.removeFavorite(record.getBookId(), record);
                continue;
            }
            items.add(
                    FavoriteItem.create(hostActivity, bookId, TagCache.forController(this), objectCls, record.getTime(), record.getDeleteTime()));
        }
        model.updateObjectFavorites(items);
    }

    /**
     * Builds one tile per ability directory node that has children. Each tile has a tag_map page
     * URL carrying the addon code as the "ability" parameter, the addon name, a background, and a
     * list of icons. If the tag filter result is null or cannot be loaded into the pick model, an
     * empty tile list is stored. Without a host activity, the model is left untouched.
     */
    private void loadTagMap(@NonNull SearchCache model) {
        List<MultiIconData<String>> datas = new ArrayList<>();
        final FragmentActivity hostActivity = getHostActivity();
        if (hostActivity == null) {
            return;
        }
        TagFilterRequest.TagFilterResult result = new TagFilterRequest().load();
        if (result != null) {
            TagPickModel tPickModel = new TagPickModel();
            if (!tPickModel.load(result.getData(), false, null)) {
                model.updateAbilitySearch(datas);
                return;
            }
            for (TagTypeShowNode typeNode : tPickModel.getAbilities()) {
                final UrlBuilder mapUrl = new UrlBuilder("yomemory", "ui").setPath("tag_map");
                if (!TagTypeShowNode.Dir.Ability.class.isInstance(typeNode)) {
                    continue;
                }
                final BaseAddon addon = ((TagTypeShowNode.Dir.Ability) typeNode).getAddon();
                final List<TagTypeShowNode> pickNodes = tPickModel.getChildren(typeNode);
                if (CollectionUtils.isEmpty(pickNodes)) {
                    continue;
                }
                final List<DrawableDescriptor> images = new ArrayList<>(pickNodes.size());
                boolean useOriginalIcon = true;
                final PaintConfig addonStyle = typeNode.getTag();
                DrawableDescriptor background = DrawableDescriptor.fromResource(R.drawable.bg_service_map_128dp);
                if (addonStyle != null) {
                    String url = addonStyle.getForegroundImage();
                    // A foreground image in the addon style replaces all per-book icons: the tile
                    // gets this single icon, or a placeholder when the image is not cached.
                    if (!ObjectUtils.isEmpty(url)) {
                        useOriginalIcon = false;
                        DrawableDescriptor fg = DrawableDescriptor.fromResource(R.drawable.ic_app_empty_24dp);
                        String filePath = FileUtils.getCachedFilePath(url, YomApp.getInstance());
                        if (!ObjectUtils.isEmpty(filePath)) {
                            File file = new File(filePath);
                            // The URL is used only when its cached file exists and is non-empty,
                            // so a missing or empty download shows the placeholder or the default
                            // background instead.
                            if (file.exists() && file.length() > 0) {
                                fg = DrawableDescriptor.fromUrl(url);
                            }
                        }
                        images.add(fg);
                    }
                    url = addonStyle.getBackgroundImage();
                    if (!ObjectUtils.isEmpty(url)) {
                        String filePath = FileUtils.getCachedFilePath(url, YomApp.getInstance());
                        if (!ObjectUtils.isEmpty(filePath)) {
                            File file = new File(filePath);
                            if (file.exists() && file.length() > 0) {
                                background = DrawableDescriptor.fromUrl(url);
                            }
                        }
                    }
                }
                // use original icon
                if (useOriginalIcon) {
                    // The book list is copied, so the sort below reorders only this copy.
                    final List<EncryptedBook> books = new ArrayList<>(BookFactory.Store.listAllBooks());
                    // order by book sequence
                    Collections.sort(books, new Comparator<EncryptedBook>() {
                        @Override public int compare(EncryptedBook lhs, EncryptedBook rhs) {
                            // The sign of the difference gives ascending order. For example,
                            // sequences 5 and 2 give a diff of 3, which returns 1, so the book
                            // with sequence 2 comes first.
                            long diff = lhs.getSequence() - rhs.getSequence();
                            return diff > 0L ? 1 : diff == 0L ? 0 : -1;
                        }
                    });
                    for (TagTypeShowNode tag : pickNodes) {
                        if (!TagTypeShowNode.Node.Ability.class.isInstance(tag)) {
                            continue;
                        }
                        final TagTypeShowNode.Node.Ability node = (TagTypeShowNode.Node.Ability) tag;
                        BookAccessor ctx;
                        // Each ability node adds one icon per book whose root defines its source
                        // type. For example, 2 nodes and 3 books that each define both types give
                        // 6 icons, in book sequence order. Books whose context fails to load are
                        // skipped.
                        for (EncryptedBook book : books) {
                            try {
                                ctx = BookFactory.getBookContext(book);
                            } catch (Exception e) {
                                continue;
                            }
                            YoClass markerNode = ctx.getRootNode().findClass(new String[]{node.getSource().getType()});
                            if (markerNode == null) {
                                continue;
                            }
                            images.add(TagPickUtil
                                    .renderTagMarker(hostActivity, ctx, markerNode, RendererType.ICON, DrawableDescriptor.fromResource(R.drawable.app_empty)));
                        }
                    }
                }
                // A tile is added even when no book matched and the image list is empty.
                datas.add(MultiIconData.create(mapUrl.addParam("ability", addon.getCode()).toUri().toString(), addon.getNameDesc(), background,
                        images));
            }
        }
        model.updateAbilitySearch(datas);
    }

    void openSearchInput() {
        FragmentFactory.startPageWithAction(this, "client_search", /*no params*/null, Intent.ACTION_VIEW, getRequestCode("ClientSearchHome.Search"));
    }

    void searchByKeyword(String keyword) {
        final SearchCache model = (SearchCache) getModel();
        // Searches every book currently held in the model's valid book map.
        SearchHelper.openSearchResult(this, new SearchCriteria(keyword, model.getValidBooks().keySet()), "ClientSearchHome.Search", emptyCallback);
    }

    void searchByBookId(String keyword, long bookId) {
        SearchHelper.openSearchResult(this, new SearchCriteria(keyword, bookId), "ClientSearchHome.Search", emptyCallback);
    }

    void openNearby() {
        FragmentFactory.startPageFromFragment((Fragment) this, "nearby", /*no params*/(Bundle) null);
    }

    void openPhotoMap() {
        FragmentFactory.startPageFromFragment((Fragment) this, "photo_map", /*no params*/(Bundle) null);
    }

    // download book
    void openBookDownload() {
        final Uri uri = new UrlBuilder("yomemory", "ui").setPath("book_download").toUri();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // When the download page returns, the data is reloaded whatever the result is, so newly
        // installed books show up.
        startActivityForResult(intent, createRequestCode("ClientSearchHome.DOWNLOAD_BOOK", new ActivityResultCallback.AsyncResultCallback() {
            @Override public void onActivityResult(int requestCode, @Nullable Intent data) {
                loadDataAsync("begin download book");
            }
        }));
    }

    public void openTagMap() {
        FragmentFactory.startPageWithAction(this, "tag_map", /*no params*/null, Intent.ACTION_VIEW, 0);
    }

    void openObjectFavorites() {
        FragmentFactory.startPageWithAction(this, "obj_fav_list", /*no params*/null, Intent.ACTION_VIEW, 0);
    }

    /**
     * The keyword is ignored, and the given flag is returned as is.
     */
    boolean resolveFlag(@NonNull String keyword, boolean flag) {
        return flag;
    }

    /**
     * Shows the empty-state tip when the model status is EMPTY and the default list view for any
     * other status.
     */
    private class ResultController extends YomController.StateViewFactory<SearchCache> {
        /**
         * Counts taps on the tip's Refresh button for as long as this controller lives;
         * createEmptyTipView uses it to choose the hint text.
         */
        private int refreshCount = 0;
        private final TipViewBuilder.OnTipButtonClickListener actionListener = new TipViewBuilder.OnTipButtonClickListener() {
            @Override public void onTipButtonClick(@NonNull TipAction action) {
                // The tip button's request code is mapped back to a named request on the page;
                // codes with no request are ignored.
                final AbstractModel.Request request = ClientSearchHomePage.this.getRequest(action.getRequestCode());
                if (request == null) {
                    return;
                }
                if ("ClientSearchHome.DOWNLOAD_REQ".equals(request.name)) {
                    ClientSearchHomePage.this.openBookDownload();
                } else if ("ClientSearchHome.REFRESH_REQ".equals(request.name)) {
                    refreshCount++;
                    ClientSearchHomePage.this.loadDataAsync("reloadForEmpty");
                }
            }
        };

        ResultController(@NonNull ClientSearchHomePage host) {
            super(host);
        }

        @Nullable
        @Override public View createView(@NonNull SearchCache model) {
            if (StatefulModel.LoadState.EMPTY == model.getStatus()) {
                return createEmptyTipView();
            } else {
                return super.createView(model);
            }
        }

        View createEmptyTipView() {
            final Context context = getBuilderContext();
            if (context == null) {
                // Without a context no tip can be built, so createView returns null.
                return null;
            }
            final TipAction actionDownload = new TipAction(Message2.ofResId(R.string.book_list_empty_tip_download), null, null,
                    ClientSearchHomePage.this.getRequestCode("ClientSearchHome.DOWNLOAD_REQ"));
            final TipAction actionRefresh = new TipAction(Message2.ofResId(R.string.menu_pull_to_refresh), null, null,
                    ClientSearchHomePage.this.getRequestCode("ClientSearchHome.REFRESH_REQ"));
            Message2 msg2 = Message2.ofResId(R.string.client_search_home_empty_hint);
            // From the third refresh on, the title cycles through a string array. With 2 entries,
            // for example, refreshCount 3 gives index 0, 4 gives 1 and 5 gives 0 again.
            if (refreshCount >= 3) {
                final String[] mArray = getBuilderContext().getResources().getStringArray(R.array.client_search_home_empty_hint);
                msg2 = Message2.of(mArray[(refreshCount - 3) % mArray.length]);
            }
            final DialogOptions tipOptions = new DialogOptions.DialogOptionsBuilder().setTitle(msg2).setMessage(0).setStyle(R.drawable.app_empty)
                    .addButtons(actionDownload, actionRefresh).build();
            return inflateTip(context, super.getContainer(), tipOptions, actionListener);
        }
    }
}
