/*
 * Serializable wrapper around one map layer item; the track list page subscribes to instances of
 * it on the main thread to react when a track layer is clicked on the map.
 */
package com.melvario.yomemory.common.book.ui.track;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.layer.DataLayerItem;

import java.io.Serializable;

/**
 * layer item for track page
 */
public class TrackLayerItem implements Serializable {
    /**
     * Java serialization also writes this referenced object, so serializing the wrapper fails at
     * runtime if the wrapped item is not itself serializable.
     */
    @NonNull
    private final DataLayerItem layerItem;

    public TrackLayerItem(@NonNull final DataLayerItem layerItem) {
        this.layerItem = layerItem;
    }

    @NonNull
    public DataLayerItem getLayerItem() {
        return layerItem;
    }
}
