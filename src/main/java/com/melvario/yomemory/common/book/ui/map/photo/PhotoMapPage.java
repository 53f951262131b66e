/*
 * Shows photos from books as markers on one map layer and narrows that layer to the selected tag.
 * buildMarkerLayers builds the layer from all cached photo data and then calls fillMarkerData,
 * which picks the selected tag's data and filters the markers into map bounds; createRenderData
 * filters data it is given the same way. Photos for a tag node come from the model's caches, and
 * the selected books' photo tables are queried only when those miss.
 */
package com.melvario.yomemory.common.book.ui.map.photo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode.Dir;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode.Node;
import com.melvario.yomemory.common.book.ui.map.BookItemMapPage;
import com.melvario.yomemory.common.book.ui.map.MapPageOptions;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.ItemFilter;
import com.melvario.yomemory.common.map.layer.marker.BookItemMarker;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapPosition;
import com.melvario.yomemory.common.map.position.MapUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.location.ProviderLocation;
import org.melvario.model.YoClass;
import org.melvario.util.CollectionUtils;
import org.melvario.ui.UiUtil;

public abstract class PhotoMapPage<M extends PhotoMapModel, V extends PhotoMapPresenter<M>>
        extends BookItemMapPage<PhotoBookItem, MapPageOptions, M, V> {

    /**
     * Assigned only in buildMarkerLayers; the filtering methods pass it to filterMarkers as it
     * stands, so a layer should be built before they run.
     */
    private EntityLayer<BookItemMarker> layer;

    /**
     * The same selection filter is attached to the layer and passed to filterMarkers, so filtering
     * changes what this layer shows.
     */
    private ItemFilter.SelectionFilter layerStyle = new ItemFilter.SelectionFilter();

    @Override
    protected void loadData() {
        super.loadData();
        isFilterReady();
    }

    protected abstract boolean isFilterReady();

    @Nullable
    @Override
    protected List<EntityLayer<BookItemMarker>> buildMarkerLayers(@Nullable final MapBound.MapBoundBuilder mapBound) {
        // With no map fragment nothing is built, null is returned and the previous layer stays in
        // place.
        if (getMapBox() == null) {
            return null;
        }

        final M model = getControllerModel();
        List<EntityLayer<BookItemMarker>> layers = new ArrayList<>();
        List<BookItemMarker> markerItems = new ArrayList<>();
        // Markers from all cached tag data share one layer; two cached tags over three books put
        // six per-book lists into it.
        for (Map<EncryptedBook,List<PhotoBookItem>> data : model.getAllData().secondMaps()) {
            markerItems.addAll(CollectionUtils.flatten(createMarkerItems(null, data)));
        }
        layer = EntityLayer.createMarkerLayer(markerItems);
        layer.setFilters(layerStyle);
        layers.add(layer);

        fillMarkerData(mapBound);
        return layers;
    }

    @Override
    public boolean fillMarkerData(@Nullable final MapBound.MapBoundBuilder mapBound) {

        final M model = getControllerModel();
        TagTypeShowNode selectedNode = model.getPickState().getTagFilter().getSelectedTag();
        Map<EncryptedBook, List<PhotoBookItem>> data;
        // A directory tag collects its data through collectPagesForState, a single node goes
        // through the caches of postModelChange, and anything else, including null, looks up
        // picked data directly.
        if (Dir.class.isInstance(selectedNode)) {
            Dir dir = (Dir) selectedNode;
            data = collectPagesForState(dir);
        } else if (Node.class.isInstance(selectedNode)) {
            Node node = (Node) selectedNode;
            data = postModelChange(node);
        } else {
            data = model.getPickedData(selectedNode);
        }
        // Empty data skips filtering and leaves the caller's bounds untouched.
        if (CollectionUtils.isAllEmpty(data)) {
            return true;
        }
        MapBound.MapBoundBuilder newBound = new MapBound.MapBoundBuilder();
        // Bounds go to a fresh builder and reach the caller's builder only when filtering succeeds
        // and a builder was passed.
        boolean fillSuccess = filterMarkers(layer, layerStyle, newBound, data);
        if (fillSuccess) {
            if (mapBound != null) {
                mapBound.merge(newBound);
            }
        }
        return true;
    }

    @Override
    @Nullable
    public MapBound.MapBoundBuilder releaseView() {
        return applyMapBound(super.releaseView());
    }

    @Override
    protected void onLocateSucceeded(Object data) {
        final M model = getControllerModel();
        ProviderLocation location = model.getLocation();
        // An unusable location shows a toast and returns before the parent handler runs.
        if (ProviderLocation.isUnusable(location)) {
            UiUtil.showToast(R.string.location_failed);
            return;
        }
        MapTangramFragment map = getMapBox();
        if (map != null) {
            // Centers the camera on the location while keeping the current zoom.
            MapPosition position = map.getMapStatus();
            //noinspection unchecked
            map.getModel().setCameraUpdate(
                    new MapUpdate.MapUpdateBuilder().setCenter(location).setZoom(position.getZoom()).build());
        }
        super.onLocateSucceeded(data);
    }

    @Override
    protected Map<EncryptedBook, List<PhotoBookItem>> postModelChange(@NonNull Node selectedNode) {
        M model = getControllerModel();
        Map<EncryptedBook, List<PhotoBookItem>> data = model.getPickedData(selectedNode);
        if (data != null) {
            return data;
        }
        YoClass source = selectedNode.getSource();
        String nodeKey = TagTypeShowNode.nodeKey(selectedNode);
        data = model.getDataByKey(source);
        if (data == null) {
            data = buildSourceMap(source);
            model.putPhotos(source, data);
            model.putPicked(nodeKey, data);
        }
        return data;
    }

    /**
     * Maps each selected book to its photos matching the source. Books that fail to open are left
     * out, and an empty selection gives an empty map.
     */
    private Map<EncryptedBook, List<PhotoBookItem>> buildSourceMap(@NonNull final YoClass source) {
        Map<EncryptedBook, List<PhotoBookItem>> out = new HashMap<>();
        M model = getControllerModel();
        for (EncryptedBook book : model.getPickState().getSelection().getBooksById().values()) {
            BookAccessor bookCtx;
            try {
                bookCtx = BookFactory.getBookContext(book);
            } catch (Exception e) {
                continue;
            }
            PhotoTableManager bookHelper = bookCtx.getBookConfig().getTable(PhotoTableManager.class);
            out.put(book, bookHelper.queryByFilter(source));
        }
        return out;
    }

    @Override
    @Nullable
    protected MapBound.MapBoundBuilder createRenderData(@Nullable Map<EncryptedBook, List<PhotoBookItem>> data) {
        // The bound builder is returned whether or not filtering succeeded.
        MapBound.MapBoundBuilder newBound = new MapBound.MapBoundBuilder();
        filterMarkers(layer, layerStyle, newBound, data);
        return newBound;
    }

    @Override
    @NonNull
    protected Map<EncryptedBook, List<BookItemMarker>> createMarkerItems(@Nullable MapBound.MapBoundBuilder bound,
                                                                         @Nullable Map<EncryptedBook, List<PhotoBookItem>> data) {
        return buildTrackItems(bound, data);
    }
}
