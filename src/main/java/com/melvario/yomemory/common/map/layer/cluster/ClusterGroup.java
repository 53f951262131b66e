/*
 * Groups marker items for clustering. A group starts from an anchor item, and tryAdd admits a
 * later item only when that item's marker rectangle overlaps the group's fixed bounds, so which
 * items join depends on the order they are offered. getItems unwraps the members in insertion
 * order, anchor first, and getLocation reports the anchor's position for the whole group.
 */
package com.melvario.yomemory.common.map.layer.cluster;

import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.marker.ClusterRenderer;

import java.util.ArrayList;

import org.melvario.location.Position3D;

public class ClusterGroup {

    final Rect bounds;
    final PointItem anchor;

    private final ArrayList<PointItem> members = new ArrayList<>();

    ClusterGroup(@NonNull final Rect bounds, @NonNull PointItem anchor) {
        this.bounds = bounds;
        this.anchor = anchor;
        members.add(anchor);
    }

    boolean tryAdd(@NonNull final PointItem item) {
        if (fitsBounds(item)) {
            members.add(item);
            return true;
        }
        return false;
    }

    public ArrayList<MarkerLayerItem> getItems() {
        final ArrayList<MarkerLayerItem> clusterItems =
                new ArrayList<>(members.size());
        for (PointItem cp : members) {
            clusterItems.add(cp.item);
        }
        return clusterItems;
    }

    /**
     * The marker rect sits above its point, centered horizontally: with markerSize 40 and point
     * (100, 200) it spans x 80 to 120 and y 160 to 200. Touching edges count as overlap.
     */
    private boolean fitsBounds(@NonNull final PointItem item) {
        double left = item.point.x - ClusterRenderer.markerSize / 2.0F;
        double right = left + ClusterRenderer.markerSize;
        double top = item.point.y - ClusterRenderer.markerSize;
        double bottom = item.point.y;
        return !(bounds.left > right ||
                bounds.top > bottom ||
                left > bounds.right ||
                top > bounds.bottom);
    }

    public Position3D getLocation() {
        return anchor.item.getPosition();
    }
}
