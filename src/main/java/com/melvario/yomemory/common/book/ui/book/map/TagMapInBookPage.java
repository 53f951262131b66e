/*
 * Controls a tag map inside one book. It builds a typed tag map page model and its fragment, then
 * loads routes, tracks and the objects of the selected tag type before building map layers and
 * render data. Loaded objects are cached on the model per class, so a repeated load for the same
 * class reads the cache instead of querying the book. A nested presenter weights tag nodes by
 * object counts from the book's cache. A successful locate recenters the map at its current zoom
 * before the superclass handles the result.
 */
package com.melvario.yomemory.common.book.ui.book.map;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.gps.TransactionalManager;
import com.melvario.yomemory.common.book.ui.filter.SingleBookFilterPagePlug;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.book.ui.map.tag.SingleBookTagMapPage;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.map.position.TimedMapPosition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.location.ProviderLocation;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.addon.BaseAddon;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;

@SuppressWarnings("WeakerAccess")
public class TagMapInBookPage extends SingleBookTagMapPage
        <TypedTagMapPage, TagMapInBookFragment> {

    protected class TagPresenter extends BookTagPicker {

        /**
         * The book config cache, used here only to count objects per tag.
         */
        final TransactionalManager colorMapper;

        public TagPresenter(@NonNull TagMapInBookPage page,
                            @NonNull BookAccessor book) {
            super(page, book);
            colorMapper = book.getBookConfig().getCache();
        }

        @Override
        protected int getTagWeight(@NonNull TagTypeShowNode.Node node) {
            // Weight example: a Type2 node whose source has 7 objects weighs 7, and a null count
            // gives 0.
            if (TagTypeShowNode.Node.Type2.class.isInstance(node)) {
                final TagTypeShowNode.Node.Type2 t = (TagTypeShowNode.Node.Type2) node;
                final Integer w = colorMapper.countObjects(t.getSource());
                return null == w ? 0 : w;
            }
            if (TagTypeShowNode.Node.Ability.class.isInstance(node)) {
                // Ability nodes count only the objects of the source that match the node's addons;
                // a null count again gives 0.
                final TagTypeShowNode.Node.Ability t = (TagTypeShowNode.Node.Ability) node;
                final List<BaseAddon> addons = t.getAddons();
                final Integer w = colorMapper.countFiltered(t.getSource(), addons);
                return null == w ? 0 : w;
            }
            // Any other node type gets -1, below every counted weight.
            return -1;
        }
    }

    /**
     * Created lazily by getPresenter on first use and reused afterwards.
     */
    private TagPresenter tagPresenter;

    @Override
    @SuppressWarnings({"ConstantConditions", "CastToConcreteClass"})
    @NonNull
    public TypedTagMapPage createModel(Uri uri) {
        return buildPage(uri);
    }

    @SuppressWarnings({"ConstantConditions", "CastToConcreteClass"})
    @Override
    public TagMapInBookFragment createMvcView() {
        return buildFragment();
    }

    @Override
    protected void loadData() {
        // The superclass load runs first; the loader marks the time each stage finishes.
        super.loadData();
        getLoader().mark("super.loadData");
        final TypedTagMapPage page = getControllerModel();
        loadRoutes();
        loadTracks();
        getLoader().mark("loadRoute & loadTrack");
        // The selected tag is cast to a tag node, and its source class chooses which objects are
        // loaded.
        final Map<EncryptedBook, List<DynamicObject>> data = loadFolderData(
                ((TagTypeShowNode.Node) page.getPickState().getTagFilter().getSelectedTag()).getSource());
        getLoader().mark("loadPickedData");
        // data is not null;
        if (Model.LoadState.NORMAL == getControllerModel().getStatus()) {
            // Animation is turned off when the model was already NORMAL before this load, that is,
            // on a repeat load.
            setAnimationEnabled(false);
        }
        // Status becomes NORMAL before layers are built and is set to LOAD_FAILED_LOCAL if any
        // step in the try block throws.
        page.setStatus(Model.LoadState.NORMAL);
        try {
            // Layers must exist before render data is created, and releaseView runs last so the
            // map is filled after all data is in place.
            buildMapLayers(false);
            getLoader().start("afterLoadPickedData");
            // map has been inited.
            createRenderData(data);
            getLoader().stop("afterLoadPickedData");
            getLoader().start("fillMapTangram");
            // fill in tangram after all data loaded.
            releaseView();
            getLoader().stop("fillMapTangram");
        } catch (Exception e) {
            LogUtil.error(getPageName(), "init map failed", e);
            page.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        }
    }

    @Override
    protected SingleBookFilterPagePlug getPresenter() {
        // Built on first call with the model's book, then the same presenter is returned each
        // time.
        if (null == tagPresenter) {
            tagPresenter = new TagPresenter(this, getControllerModel().getBook());
        }
        return tagPresenter;
    }

    @SuppressWarnings("CastToConcreteClass")
    @NonNull
    public TypedTagMapPage buildPage(Uri uri) {
        return new TypedTagMapPage(uri, TagCache.forController(this));
    }

    @NonNull
    public TagMapInBookFragment buildFragment() {
        return new TagMapInBookFragment(this);
    }

    @SuppressWarnings("CastToConcreteClass")
    @Override
    protected void onLocateSucceeded(Object result) {
        final TypedTagMapPage page = getControllerModel();
        final ProviderLocation location = page.getLocation();
        // An unusable location shows a toast and returns early, so the superclass never sees this
        // result.
        if (ProviderLocation.isUnusable(location)) {
            UiUtil.showToast(R.string.location_failed);
            return;
        }

        // When getMapBox returns null the camera is left as it is, but the superclass is still
        // called.
        final MapTangramFragment mapFragment = getMapBox();
        if (mapFragment != null) {
            final TimedMapPosition status = mapFragment.getMapStatus();
            // Keeps the current zoom and moves only the center to the new location.
            mapFragment.getModel().setCameraUpdate(new MapUpdate.MapUpdateBuilder()
                    .setCenter(location).setZoom(status.getZoom()).build());
        }
        super.onLocateSucceeded(result);
    }

    @Override
    public MapBound.MapBoundBuilder releaseView() {
        // The map bound is applied to the builder the superclass returns, and that same builder is
        // returned.
        return applyMapBound(super.releaseView());
    }

    @NonNull
    @Override
    protected Map<EncryptedBook, List<DynamicObject>> loadFolderData(@NonNull YoClass c) {
        final TypedTagMapPage page = getControllerModel();
        // The model's per-class cache is checked first; a non-null entry is returned unchanged.
        Map<EncryptedBook, List<DynamicObject>> data = page.getDataByKey(c);
        if (null == data) {
            data = new HashMap<>();
            //noinspection ConstantConditions
            final List<DynamicObject> dd = getBook().getBookConfig().getCache()
                    .queryAll(c.getCode());
            // The result is stored under the model's book both in the returned map and in the
            // model, so the next call for the same class hits the cache.
            data.put(page.getEncryptedBook(), dd);
            page.putObjects(page.getEncryptedBook(), c, dd);
        }
        return data;
    }

    @NonNull
    @Override
    public String getPageName() {
        // Also serves as the log tag when map initialization fails in loadData.
        return "TagMapInBook";
    }
}
