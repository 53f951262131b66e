/*
 * Base for clustering strategies that group marker items into ClusterGroups for a map position;
 * implementations poll isCancelled during long loops and stop early when it is set.
 */
package com.melvario.yomemory.common.map.layer.cluster;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.map.MapProjection;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.position.TimedMapPosition;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public abstract class ClusterAlgorithm {

    /**
     * Volatile so a worker thread polling isCancelled sees writes made from another thread.
     */
    private volatile boolean cancelled = false;

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * A false value in items marks a marker to leave out; GridClusterAlgorithm skips those
     * entries.
     */
    public abstract ArrayList<ClusterGroup> cluster(
            @NonNull Activity activity,
            @NonNull LinkedHashMap<MarkerLayerItem, Boolean> items,
            @NonNull MapProjection projection,
            @Nullable TimedMapPosition lastPosition,
            @NonNull TimedMapPosition thisPosition);
}
