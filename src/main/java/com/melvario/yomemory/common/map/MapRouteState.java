/*
 * Holds what is needed to show a route on the map: the map update to apply, a zoom level, a
 * required begin marker, an optional end marker, and route layers. The constructor keeps at most
 * one layer, and the Builder checks that the required parts are present before building.
 */
package com.melvario.yomemory.common.map;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.layer.StyledLayerItem;

import org.melvario.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Map route state.
 */
public class MapRouteState {
    @NonNull
    final MapUpdate mapState;
    final int zoomLevel;
    /**
     * Starts empty and is handed out as the same list by getMarkers, so markers added through the
     * getter become part of this state.
     */
    @NonNull
    final List<MarkerLayerItem> markers = new ArrayList<>();
    @NonNull
    final List<StyledLayerItem> layers;
    @NonNull
    final MarkerLayerItem beginMarker;
    @Nullable
    final MarkerLayerItem endMarker;

    public MapRouteState(@NonNull final MapUpdate mapState, final int zoomLevel,
                         @NonNull final MarkerLayerItem beginMarker, @Nullable final MarkerLayerItem endMarker,
                         @Nullable final StyledLayerItem layer) {
        this.mapState = mapState;
        this.zoomLevel = zoomLevel;
        // A null layer leaves the list empty; otherwise it holds exactly that one layer.
        this.layers = new ArrayList<>();
        if (layer != null) {
            layers.add(layer);
        }
        this.beginMarker = beginMarker;
        this.endMarker = endMarker;
    }

    @NonNull
    public MapUpdate getMapState() {
        return mapState;
    }

    @NonNull
    public MarkerLayerItem getBeginMarker() {
        return beginMarker;
    }

    @Nullable
    public MarkerLayerItem getEndMarker() {
        return endMarker;
    }

    @NonNull
    public List<MarkerLayerItem> getMarkers() {
        return markers;
    }

    /**
     * Returns the internal list itself, so changes made by callers are seen by every holder of
     * this state.
     */
    @NonNull
    public List<StyledLayerItem> getLayers() {
        return layers;
    }

    public static class Builder {
        private MapUpdate mapState = null;
        /**
         * The Builder has no setter for this, so every built state gets this value.
         */
        private int zoomLevel = 1200;
        private List<MarkerLayerItem> markers = null;
        private List<StyledLayerItem> layers = null;
        private MarkerLayerItem beginMarker;
        private MarkerLayerItem endMarker;

        public Builder setMapState(@NonNull final MapUpdate mapState) {
            this.mapState = mapState;
            return this;
        }

        public Builder setBeginMarker(@NonNull final MarkerLayerItem beginMarker) {
            this.beginMarker = beginMarker;
            return this;
        }

        /**
         * Creates the list when the first layer is added; more layers can be added, but build
         * passes on only the first one.
         */
        public Builder addLayer(@NonNull final StyledLayerItem layer) {
            if (layers == null) {
                layers = new ArrayList<>();
            }
            layers.add(layer);
            return this;
        }

        /**
         * Throws IllegalArgumentException if the map state or begin marker was never set. With no
         * layers added, build passes null, so the built state has an empty layer list.
         */
        public MapRouteState build() {
            if (mapState == null) {
                throw new IllegalArgumentException("mapState is required");
            }
            if (beginMarker == null) {
                throw new IllegalArgumentException("beginMarker is required");
            }
            return new MapRouteState(mapState, zoomLevel, beginMarker, endMarker,
                    CollectionUtils.isEmpty(layers) ? null : layers.get(0));
        }
    }
}
