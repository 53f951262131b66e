/*
 * Map page that shows tagged objects as one marker layer and the model's photos as a second,
 * choosing what is visible through selection filters. buildMarkerLayers creates both layers, then
 * fillMarkerData picks the data for the selected tag, feeds it to the marker filter and refreshes
 * the photo filter, optionally widening a map bound. postModelChange loads per-node data and
 * stores it in the model, filtering ability nodes by their addons. Timing marks go to the page's
 * loader around each step.
 */
package com.melvario.yomemory.common.book.ui.map.tag;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.filter.BookSelection;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.book.ui.map.BookItemMapPage;
import com.melvario.yomemory.common.book.ui.map.PhotoLayerFilter;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.ItemFilter;
import com.melvario.yomemory.common.map.layer.marker.BookItemMarker;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.addon.ObjectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.location.GeoPoint2;
import org.melvario.location.Position2D;
import org.melvario.location.Position3D;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.util.CollectionUtils;

public abstract class TagMapPage<M extends TagMapModel, V extends TagMapController<M>>
        extends BookItemMapPage<DynamicObject, PhotoLayerFilter, M, V> {

    /**
     * Selection filters decide which markers of each layer are shown; the photo filter is cleared
     * and refilled by buildPhotoLayer.
     */
    protected final ItemFilter.SelectionFilter markerLayerStyle = new ItemFilter.SelectionFilter();
    protected final ItemFilter.SelectionFilter photoLayerStyle = new ItemFilter.SelectionFilter();

    /**
     * Replaced on every buildMarkerLayers call; fillMarkerData and createRenderData act on the
     * layer from the latest build.
     */
    protected EntityLayer.MarkerLayer<BookItemMarker> markerLayer;
    private EntityLayer.MarkerLayer<BookItemMarker> photoLayer;

    @Nullable
    @Override
    protected List<EntityLayer<BookItemMarker>> buildMarkerLayers(MapBound.MapBoundBuilder mapBound) {
        // No layers are built while getMapBox() returns null. Callers must accept a null list.
        if (getMapBox() == null) {
            return null;
        }

        // The null return above skips both this start mark and the stop at the end.
        getLoader().start("buildMarkerLayer");

        final TagMapModel data = getModel();

        List<EntityLayer<BookItemMarker>> ret = new ArrayList<>();

        // The layer and its filter are set before fillMarkerData runs, since that call filters
        // into this layer.
        markerLayer = EntityLayer.createMarkerLayer();
        markerLayer.setFilters(markerLayerStyle);
        fillMarkerData(mapBound);

        getLoader().mark("changeShowMarker");

        // Holds markers for all photos; which ones show is decided by the filter that
        // buildPhotoLayer fills.
        photoLayer = EntityLayer.createMarkerLayer(
                CollectionUtils.flatten(buildTrackItems(mapBound, data.getPhotos())));
        photoLayer.setFilters(photoLayerStyle);
        // Refills the photo filter now that the photo layer exists, without touching the bound.
        buildPhotoLayer(null);

        getLoader().mark("changeShowPhoto");

        // Marker layer first, then photo layer.
        ret.add(markerLayer);
        ret.add(photoLayer);

        getLoader().stop("buildMarkerLayer");

        return ret;
    }

    @Override
    public boolean fillMarkerData(@Nullable MapBound.MapBoundBuilder mapBoundBuilder) {

        final TagMapModel data = getModel();
        getLoader().start("changeShowMarker");

        Map<EncryptedBook, List<DynamicObject>> dataMap;

        // A Dir loads folder data and a Node loads type data. Anything else, including no
        // selection (null fails both isInstance checks), goes to getPickedData.
        TagTypeShowNode currentTag = data.getPickState().getTagFilter().getSelectedTag();
        if (TagTypeShowNode.Dir.class.isInstance(currentTag)) {
            dataMap = collectPagesForState(((TagTypeShowNode.Dir) currentTag));
            getLoader().mark("loadFolderData");

        } else if (TagTypeShowNode.Node.class.isInstance(currentTag)) {
            dataMap = postModelChange(((TagTypeShowNode.Node) currentTag));
            getLoader().mark("loadTypeData");

        } else {
            dataMap = data.getPickedData(currentTag);
            getLoader().mark("getPickedData");
        }

        // Null or empty data leaves the marker filter as it was; the bound is merged only when
        // filterMarkers reports a change.
        if (!CollectionUtils.isEmpty(dataMap)) {
            // Markers collect into a separate bound, merged into the caller's only on change.
            MapBound.MapBoundBuilder markerBoundBuilder = new MapBound.MapBoundBuilder();
            boolean changed = filterMarkers(
                    markerLayer, markerLayerStyle, markerBoundBuilder, dataMap);
            if (mapBoundBuilder != null && changed) {
                mapBoundBuilder.merge(markerBoundBuilder);
            }
        }

        // Runs even with no marker data, so the photo filter follows the current pick state.
        buildPhotoLayer(mapBoundBuilder);
        getLoader().stop("changeShowMarker");

        // Always reports true.
        return true;
    }

    @Nullable
    protected Map<EncryptedBook, List<DynamicObject>> loadFolderData(@NonNull YoClass folder) {
        // Fallback used by postModelChange when the model has no data for the folder; the base
        // version asks the model for the same key.
        return getModel().getDataByKey(folder);
    }

    @Override
    protected Map<EncryptedBook, List<DynamicObject>> postModelChange(
            @NonNull TagTypeShowNode.Node type) {
        final TagMapModel data = getModel();

        // A non-null picked result for this node is returned as it is.
        Map<EncryptedBook, List<DynamicObject>> ret = data.getPickedData(type);
        if (ret != null) {
            return ret;
        }

        final YoClass folder = type.getSource();
        final String nodeUrl = TagTypeShowNode.nodeKey(type);

        // Otherwise the node's source class selects the folder data.
        ret = data.getDataByKey(folder);
        if (ret == null) {
            ret = loadFolderData(folder);
        }

        if (!TagTypeShowNode.Node.Ability.class.isInstance(type)) {
            // Non-ability nodes store the folder data unchanged, null included.
            data.putPicked(nodeUrl, ret);

        } else {
            final TagTypeShowNode.Node.Ability ability = (TagTypeShowNode.Node.Ability) type;
            // Ability nodes store a filtered map, empty when there is no folder data; e.g. an
            // ability with addon A over 5 objects, 2 of which hold A, stores and returns those 2.
            Map<EncryptedBook, List<DynamicObject>> filtered = new HashMap<>();
            if (ret != null) {
                filtered = TagMapHelper.filterByTagSelection(ability, ret);
            }
            data.putPicked(nodeUrl, filtered);
            ret = filtered;
        }

        return ret;
    }

    @Nullable
    @Override
    protected MapBound.MapBoundBuilder createRenderData(
            Map<EncryptedBook, List<DynamicObject>> allObjectMap) {
        MapBound.MapBoundBuilder markerBoundBuilder =
                new MapBound.MapBoundBuilder();
        // The change flag is dropped; the builder is returned whether or not markers changed.
        filterMarkers(markerLayer, markerLayerStyle, markerBoundBuilder, allObjectMap);

        return markerBoundBuilder;
    }

    @NonNull
    @Override
    protected Map<EncryptedBook, List<BookItemMarker>> createMarkerItems(
            @Nullable MapBound.MapBoundBuilder markerBoundBuilder
            , @Nullable Map<EncryptedBook, List<DynamicObject>> allObjectMap) {
        return buildMarkerItems(markerBoundBuilder, allObjectMap);
    }

    @Override
    protected void clearOverlay(@NonNull ObjectType type) {
        // Photos are handled here instead of by the base class: clearing them refills the photo
        // filter from the pick state, with no bound.
        if (ObjectType.PHOTO == type) {
            buildPhotoLayer(null);
        } else {
            super.clearOverlay(type);
        }
    }

    private boolean buildPhotoLayer(@Nullable MapBound.MapBoundBuilder photoBoundBuilder) {
        getLoader().start("changeShowPhoto");

        // Cleared first, so when the pick state is hidden no photos stay accepted.
        photoLayerStyle.clear();

        final TagMapModel data = getModel();
        if (!data.getPickState().isShown()) {
            return false;
        }

        BookSelection selectedBook = data.getPickState().getSelection();
        List<BookItemMarker> newPhotoItems = new ArrayList<>();
        boolean boundChanged = false;

        // Photo markers are rebuilt from the model on each call, without a bound.
        for (Map.Entry<EncryptedBook, List<BookItemMarker>> e : buildTrackItems(
                null, data.getPhotos()).entrySet()) {

            // Only photos of selected books are accepted.
            if (!selectedBook.isSelected(e.getKey().getSequence())) {
                continue;
            }

            for (BookItemMarker marker : e.getValue()) {

                Position3D p = marker.getPosition();
                // Photos without a position are neither accepted nor added to the bound.
                if (Position2D.isEmpty(p)) {
                    continue;
                }

                if (photoBoundBuilder != null) {
                    photoBoundBuilder.expand(p);
                }
                newPhotoItems.add(marker);
                // True once any positioned photo is accepted, even when no bound builder was
                // passed.
                boundChanged = true;
            }
        }

        // Hands the accepted photos to the filter.
        photoLayerStyle.setAcceptedItems(true, newPhotoItems);

        getLoader().stop("changeShowPhoto");

        return boundChanged;
    }
}
