/*
 * Serializable holder that copies the given markers into its own list. getMarkers returns that
 * live list, not a copy, so ClusterMarker's key sorting reorders it in place.
 */
package com.melvario.yomemory.common.map.layer.cluster;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarkerList implements Serializable {

    private final ArrayList<MarkerLayerItem> markers = new ArrayList<MarkerLayerItem>();

    public MarkerList(@NonNull final List<MarkerLayerItem> markers) {
        this.markers.addAll(markers);
    }

    public MarkerList(@NonNull final MarkerLayerItem... markers) {
        Collections.addAll(this.markers, markers);
    }

    public List<MarkerLayerItem> getMarkers() {
        return markers;
    }

    public int size() {
        return markers.size();
    }
}
