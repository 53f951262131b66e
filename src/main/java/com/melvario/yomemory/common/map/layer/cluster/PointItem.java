/*
 * Pairs a marker item with its screen point, which bounds checks treat as the marker's bottom
 * center.
 */
package com.melvario.yomemory.common.map.layer.cluster;

import android.graphics.Point;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;

public class PointItem {
    final MarkerLayerItem item;
    final Point point;

    PointItem(@NonNull MarkerLayerItem item, @NonNull Point p) {
        this.item = item;
        this.point = p;
    }
}
