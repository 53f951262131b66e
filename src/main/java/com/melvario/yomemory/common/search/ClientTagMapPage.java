/*
 * Shows tagged objects from several books on one map and keeps per-book tag counts in the pick
 * model. Objects of a class are loaded per selected book in loadFolderData and cached in the
 * SearchResultMapPage model by class, so a later call for that class returns the cache. When
 * filter progress ends, TagMapRefreshTask checks there is something to show, loads routes and
 * tracks if missing, collects objects for the selected tag, recounts tags per book, then builds
 * layers and render data and redraws. A successful locate recenters the map while keeping its
 * zoom.
 */
package com.melvario.yomemory.common.search;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.gps.TransactionalManager;
import com.melvario.yomemory.common.book.ui.filter.BookSelection;
import com.melvario.yomemory.common.book.ui.filter.MultiBookFilterPage;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.book.ui.map.tag.MultiBookTagMapPage;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.map.position.TimedMapPosition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.db.ClosedDatabaseException;
import org.melvario.location.ProviderLocation;
import org.melvario.model.DoubleKeyMap;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.addon.BaseAddon;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;

/**
 * 查询标签结果页面
 */
public class ClientTagMapPage extends MultiBookTagMapPage<SearchResultMapPage, ClientTagMapPresenter> {

    /**
     * Returned by getPage, so this task receives the filter's change and progress callbacks.
     */
    private final MultiBookFilterPage tagCallback = new TagMapRefreshTask(this);

    @Override
    @NonNull
    public String getPageName() {
        return "ClientTagMap";
    }

    @NonNull
    @Override
    public SearchResultMapPage createModel(final Uri modelUri) {
        return new SearchResultMapPage(modelUri, TagCache.forController(this));
    }

    @Override
    public ClientTagMapPresenter createMvcView() {
        return new ClientTagMapPresenter(this);
    }

    @Override
    @NonNull
    public MultiBookFilterPage getPage() {
        return tagCallback;
    }

    @Override
    protected void loadData() {
        // Status is read before super.loadData runs, so animation is turned off only when the
        // previous load ended NORMAL.
        if (StatefulModel.LoadState.NORMAL == getModel().getStatus()) {
            setAnimationEnabled(false);
        }
        super.loadData();
        notifyChange("loadData");
    }

    @Override
    protected void onLocateSucceeded(final Object extra) {

        // An unusable location shows a toast and returns before super.onLocateSucceeded runs.
        final ProviderLocation location = getModel().getLocation();
        if (ProviderLocation.isUnusable(location)) {
            UiUtil.showToast(R.string.location_failed);
            return;
        }
        final MapTangramFragment fragment = getMapBox();
        if (null != fragment) {
            // The current zoom is kept, so only the center moves to the location; nothing moves
            // when there is no map fragment.
            final TimedMapPosition position = fragment.getMapStatus();
            final MapUpdate mapUpdate = new MapUpdate.MapUpdateBuilder().setCenter(location).
                    setZoom(position.getZoom()).build();
            final MapTangramModel mapModel = fragment.getModel();
            mapModel.setCameraUpdate(mapUpdate);
        }
        super.onLocateSucceeded(extra);
    }

    @Override
    public MapBound.MapBoundBuilder releaseView() {
        return applyMapBound(super.releaseView());
    }

    @Override
    protected Map<EncryptedBook, List<DynamicObject>> loadFolderData(@NonNull final YoClass clazz) {
        final SearchResultMapPage self = getModel();
        // A non-null cached map for this class is returned as is, without querying the books
        // again.
        Map<EncryptedBook, List<DynamicObject>> result = self.getDataByKey(clazz);
        if (result != null) {
            return result;
        } else {
            result = new HashMap<>();
        }
        final BookSelection filter = getModel().getPickState().getSelection();
        // Each selected book's objects go both into the returned map and into the model's cache
        // for this class.
        for (final Long bookId : filter.getSelectedIds()) {
            final EncryptedBook book = filter.getBook(bookId);
            try {
                final List<DynamicObject> list = BookFactory.getBookContext(book).getBookConfig()
                        .getCache().queryAll(clazz.getCode());
                result.put(book, list);
                self.putObjects(book, clazz, list);
            } catch (final BookException | ClosedDatabaseException ignore) {
                LogUtil.error(getPageName(), "open book failed: " + book, ignore);
            } catch (final Exception e) {
                // Any other failure stops the load: status becomes LOAD_FAILED_LOCAL and null is
                // returned, though books handled earlier stay in the model cache.
                LogUtil.error(getPageName(), "load objects failed: " + book, e);
                self.setStatus(StatefulModel.LoadState.LOAD_FAILED_LOCAL);
                return null;
            }
        }
        return result;
    }

    private class TagMapRefreshTask extends MultiBookFilterPage<SearchResultMapPage, ClientTagMapPage> {

        public TagMapRefreshTask(@NonNull final ClientTagMapPage controller) {
            super(controller, controller);
        }

        @Override
        public void onChanged() {
            ClientTagMapPage.this.releaseView();
        }

        @Override
        protected void dismissProgress() {
            final SearchResultMapPage model = ClientTagMapPage.this.getModel();
            final TagTypeShowNode tagNode = model.getSelectedTag();
            // The load fails only when there is no tag node and the pick state has no books
            // either.
            if (null == tagNode && model.getPickState().hasNoBooks()) {
                model.setStatus(StatefulModel.LoadState.LOAD_FAILED_LOCAL);
                ClientTagMapPage.this.notifyChange("afterLoadTagFilterConfigSuccess");
                return;
            }
            // Routes and tracks are loaded only while empty, so later progress callbacks do not
            // reload them.
            if (model.getRoutes().isEmpty()) {
                ClientTagMapPage.this.loadRoutes();
            }
            if (model.getTracks().isEmpty()) {
                ClientTagMapPage.this.loadTracks();
            }
            // Objects for the selected tag are collected before the counts are refreshed and are
            // drawn in the try block below.
            final Map objects = ClientTagMapPage.this.collectPages(tagNode);
            {
                // refresh tags
                refreshAfterPick();
            }
            // NORMAL and flag 256 are set before the map is built; a failure there turns the
            // status back to LOAD_FAILED_LOCAL.
            model.setStatus(StatefulModel.LoadState.NORMAL);
            model.markChanged(256);

            try {
                // Layers are built first, then render data from the collected objects, then the
                // view is redrawn.
                ClientTagMapPage.this.buildMapLayers(false);
                ClientTagMapPage.this.createRenderData(objects);
                ClientTagMapPage.this.releaseView();
            } catch (final Exception e) {
                LogUtil.error(getPageName(), "init map failed", e);
                model.setStatus(StatefulModel.LoadState.LOAD_FAILED_LOCAL);
            }
        }

        /**
         * Rebuilds the tag counts as one entry per tag and book: Type2 tags count objects of their
         * source, ability tags count objects of their source filtered by their addons, and other
         * node kinds are skipped. Example: 2 books and 3 Type2 tags give 6 entries. The new map
         * replaces the old counts in one call.
         */
        private void refreshAfterPick() {
            final DoubleKeyMap<TagTypeShowNode, Long, Integer> result = new DoubleKeyMap<>();
            final TagPickModel model = ClientTagMapPage.this.getModel().getPickState()
                    .getTagFilter();
            final BookSelection selection = ClientTagMapPage.this.getModel()
                    .getPickState().getSelection();
            // Walks every book in the selection's books-by-id map and counts through each book's
            // cache.
            for (final EncryptedBook book : selection.getBooksById().values()) {
                final TransactionalManager manager = BookFactory.getBookContext(book).getBookConfig()
                        .getCache();
                for (final TagTypeShowNode tag : model.getTags()) {
                    if (!TagTypeShowNode.Node.Type2.class
                            .isInstance(tag)) {
                        continue;
                    }
                    final TagTypeShowNode.Node.Type2 tagNode = (TagTypeShowNode.Node.Type2) tag;
                    result.put(tag, book.getSequence(), manager.countObjects(tagNode.getSource()));
                }
                for (final TagTypeShowNode tag : model.getAbilities()) {
                    if (!TagTypeShowNode.Node.Ability.class.isInstance(tag)) {
                        continue;
                    }
                    final TagTypeShowNode.Node.Ability tagNode = (TagTypeShowNode.Node.Ability) tag;
                    final List<BaseAddon> addons = tagNode.getAddons();
                    result.put(tag, book.getSequence(), manager.countFiltered(tagNode.getSource(), addons));
                }
            }
            model.setTagCounts(result);
        }

    }
}
