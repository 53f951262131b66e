/*
 * Holds the map's state behind a read-write lock: camera update, initial camera status, layer
 * list, layer change time and a map bound that is widened to cover the added layers' visible
 * items. Every locked mutator records a change bit through markChanged, such as map state, layer
 * change, clear, add or remove, so the view can tell what changed; clearChanges takes the same
 * lock so a reset cannot interleave with those writes. The zoom-control flag, base map type and
 * my-location fields sit outside the lock. The my-location fields carry a changed flag that one
 * read consumes.
 */
package com.melvario.yomemory.common.map;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.LayerBase;
import com.melvario.yomemory.common.map.layer.LayerItem;
import com.melvario.yomemory.common.map.layer.StyledLayerItem;
import com.melvario.yomemory.common.map.layer.base.MapLayerType;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.layer.TextItem;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;

import org.melvario.location.ProviderLocation;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Pair;
import org.melvario.mvc.ViewModel;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MapTangramModel extends ViewModel {

    /**
     * Each tag is a distinct bit (1, 2, 4, 8, 16), so several can be combined in one change mask.
     */
    public static final int MAP_STATE_CHANGED_TAG = 0x01;
    public static final int LAYER_CHANGE_TAG = 0x02;
    public static final int LAYER_CLEAR_TAG = 0x04;
    public static final int LAYER_ADD_TAG = 0x08;
    public static final int LAYER_REMOVE_TAG = 0x10;
    private static final String LOG_TAG = "MapTangramModel";
    private final List<LayerBase> allLayer = new ArrayList<>();
    /**
     * Guards cameraUpdate writes, initialStatus, allLayer, layerChangeTime and mapBound writes;
     * the other fields are accessed without it.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    @Nullable
    private MapUpdate initialStatus = null;

    @Nullable
    public MapUpdate getCameraUpdate() {
        this.lock.readLock().lock();
        try {
            return this.cameraUpdate;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Writes the update and its change bit under one write lock, so a reader never sees the new
     * camera update without the change mark.
     */
    public void setCameraUpdate(@NonNull MapUpdate cameraUpdate) {
        this.lock.writeLock().lock();
        try {
            this.cameraUpdate = cameraUpdate;
            markChanged(MAP_STATE_CHANGED_TAG);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    private volatile MapUpdate cameraUpdate = null;
    private volatile MapBound mapBound = MapBound.NULL;
    private long layerChangeTime = 0L;
    private boolean zoomControlVisible = true;
    @Nullable
    private Pair<ProviderLocation, DrawableDescriptor> myLocationData;
    private MapOverlayFactory.LocationMode myLocationMode = MapOverlayFactory.LocationMode.DISABLE;
    private boolean myLocationChanged;
    @NonNull
    private MapLayerType baseMapType = MapConfig.getLayerConfig().getMapType();

    /**
     * A model put back to NEED_LOAD asks the view to rebuild its layers on the next event.
     */
    public boolean isReloadRequired() {
        return LoadState.NEED_LOAD == getStatus();
    }

    /**
     * Only the NEED_LOAD state is reset to NORMAL; any other load state is left untouched.
     */
    public void clearReloadRequest() {
        if (isReloadRequired()) {
            setStatus(LoadState.NORMAL);
        }
    }

    @NonNull
    public MapLayerType getBaseMapType() {
        return this.baseMapType;
    }

    public void setBaseMapType(@NonNull MapLayerType baseMapType) {
        this.baseMapType = baseMapType;
    }

    @Nullable
    public MapUpdate getInitialStatus() {
        this.lock.readLock().lock();
        try {
            return this.initialStatus;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public void setInitialStatus(@NonNull MapUpdate initialStatus) {
        this.lock.writeLock().lock();
        try {
            this.initialStatus = initialStatus;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Nullable
    public MapUpdate takeInitialStatus() {
        this.lock.writeLock().lock();
        try {
            MapUpdate update = this.initialStatus;
            this.initialStatus = null;
            return update;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Records a layer change time and bit without touching the layer list, for changes made inside
     * existing layers.
     */
    public void markLayerChange() {
        this.lock.writeLock().lock();
        try {
            this.layerChangeTime = System.currentTimeMillis();
            markChanged(LAYER_CHANGE_TAG);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public void setLayers(@NonNull LayerBase... layers) {
        // Arrays.asList wraps the varargs without copying them; replaceLayers only reads from that
        // list.
        this.replaceLayers(Arrays.asList(layers));
    }

    /**
     * Adds the layers and widens the map bound to cover their visible items.
     */
    public void replaceLayers(@NonNull Collection<LayerBase> layers) {
        this.lock.writeLock().lock();
        try {
            // Stamped before the layers are added, and both happen under the same write lock.
            this.layerChangeTime = System.currentTimeMillis();
            markChanged(LAYER_ADD_TAG);
            CollectionUtils.addCollectionItems(this.allLayer, layers);

            MapBound.MapBoundBuilder builder = new MapBound.MapBoundBuilder();
            // The previous bound seeds the builder unless it is unusable, so the bound only grows
            // across calls; clearLayers and removeLayer leave it as it is.
            if (!MapBound.isUnusable(this.mapBound)) {
                builder.includeBound(this.mapBound);
            }

            for (LayerBase baseLayer : layers) {
                // Only entity layers contribute to the bound; other layer types are stored but
                // ignored here.
                if (!EntityLayer.class.isInstance(baseLayer)) {
                    continue;
                }
                EntityLayer layer = (EntityLayer) baseLayer;
                EntityLayer.CompositeFilter filter = layer.getFilter();
                for (LayerItem layerItem : (List<LayerItem>) layer.getItems()) {
                    // Items rejected by the layer's own filter are not drawn, so they do not widen
                    // the bound.
                    if (!filter.accepts(layerItem)) {
                        continue;
                    }
                    if (MarkerLayerItem.class.isInstance(layerItem)) {
                        MarkerLayerItem markerItem = (MarkerLayerItem) layerItem;
                        builder.includeMarker(markerItem);
                    } else if (StyledLayerItem.class.isInstance(layerItem)) {
                        StyledLayerItem styledItem = (StyledLayerItem) layerItem;
                        // A styled item is sampled at up to five vertices rather than at every
                        // vertex: first, last, middle, then quarter and three-quarter points once
                        // there are more than four. With integer division, size 10 gives indices
                        // 0, 9, 5, 2 and 7; size 4 gives 0, 3 and 2.
                        int size = styledItem.size();
                        if (size > 0) {
                            builder.includeLonLat(styledItem.getLongitude(0), styledItem.getLatitude(0));
                        }
                        if (size > 1) {
                            builder.includeLonLat(styledItem.getLongitude(size - 1),
                                    styledItem.getLatitude(size - 1));
                        }
                        if (size > 2) {
                            builder.includeLonLat(styledItem.getLongitude(size / 2),
                                    styledItem.getLatitude(size / 2));
                        }
                        if (size > 4) {
                            builder.includeLonLat(styledItem.getLongitude(size / 4),
                                    styledItem.getLatitude(size / 4));
                            builder.includeLonLat(styledItem.getLongitude((size * 3) / 4),
                                    styledItem.getLatitude((size * 3) / 4));
                        }
                    } else if (TextItem.class.isInstance(layerItem)) {
                        TextItem textItem = (TextItem) layerItem;
                        builder.expand(textItem.getPosition());
                    } else {
                        // Items of other types are logged and skipped, and the loop goes on with
                        // the next item.
                        LogUtil.warn(LOG_TAG, "Unsupported layer item type: " + layerItem
                                .getClass(), null);
                    }
                }
            }
            this.mapBound = builder.build();
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * @return All layers in a list
     */
    @NonNull
    public List<LayerBase> getLayers() {
        this.lock.readLock().lock();
        try {
            // Returns a copy, so callers can iterate without holding the lock, and their edits do
            // not reach the model.
            return new ArrayList<>(this.allLayer);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public void clearLayers() {
        this.lock.writeLock().lock();
        try {
            this.layerChangeTime = System.currentTimeMillis();
            // The clear bit is set even when the list is already empty.
            markChanged(LAYER_CLEAR_TAG);
            this.allLayer.clear();
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public void removeLayer(@NonNull LayerBase layer) {
        this.lock.writeLock().lock();
        try {
            // An absent layer returns early, so neither the change time nor the remove bit is
            // touched.
            if (!this.allLayer.contains(layer)) {
                return;
            }
            this.layerChangeTime = System.currentTimeMillis();
            markChanged(LAYER_REMOVE_TAG);
            // List.remove drops only the first entry equal to the layer.
            this.allLayer.remove(layer);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public void clearChanges() {
        this.lock.writeLock().lock();
        try {
            super.clearChanges();
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public boolean isZoomControlVisible() {
        return this.zoomControlVisible;
    }

    public void setZoomControlVisible(boolean zoomControlVisible) {
        this.zoomControlVisible = zoomControlVisible;
    }

    /**
     * Read-and-reset without locking: it reports true once for each run of changes, then false
     * until the next change.
     */
    public boolean consumeMyLocationChanged() {
        boolean v = this.myLocationChanged;
        this.myLocationChanged = false;
        return v;
    }

    public MapOverlayFactory.LocationMode getMyLocationMode() {
        return this.myLocationMode;
    }

    public void setLocationMode(@NonNull MapOverlayFactory.LocationMode myLocationMode) {
        // The old mode is read before assignment. The flag is set if the mode differs or the old
        // mode was not DISABLE: DISABLE to DISABLE gives false, DISABLE to any other mode gives
        // true, and repeating a non-DISABLE mode gives true.
        this.myLocationChanged = this.myLocationMode != myLocationMode
                || MapOverlayFactory.LocationMode.DISABLE != this.myLocationMode;
        this.myLocationMode = myLocationMode;
    }

    public void updateMyLocation(ProviderLocation location, @Nullable DrawableDescriptor icon) {
        // Set before the null check, so clearing the location also counts as a change.
        this.myLocationChanged = true;
        if (location == null) {
            this.myLocationData = null;
            return;
        }
        if (icon == null) {
            // With no icon given, a bearing of exactly 0 selects the no-bearing icon and any other
            // bearing selects the current-location icon; an icon the caller passes is used as is.
            int resId = 0 == location.getBearing() ? R.drawable.ic_place_no_bearing_36dp :
                    R.drawable.ic_place_current_36dp;
            icon = DrawableDescriptor.fromResource(resId);
        }
        this.myLocationData = new Pair<>(location, icon);
    }

    @Nullable
    public Pair<ProviderLocation, DrawableDescriptor> getMyLocationData() {
        return this.myLocationData;
    }
}
