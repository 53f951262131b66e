/*
 * Greedy screen-space clustering. Each marker whose map value is true is projected to pixels, and
 * markers outside the screen extended by two marker sizes on every side are dropped. Each
 * remaining point joins the first existing group whose tryAdd accepts it; otherwise it starts a
 * new group with a square of side about markerSize. Results depend on the map's iteration order,
 * since earlier points start the groups that later ones join.
 */
package com.melvario.yomemory.common.map.layer.cluster;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.map.MapProjection;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.position.TimedMapPosition;
import com.melvario.yomemory.common.marker.ClusterRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class GridClusterAlgorithm extends ClusterAlgorithm {

    /**
     * Read once at construction, so the limits below keep the screen size of that moment for the
     * life of the instance.
     */
    private final DisplayMetrics metrics = YomApp.getAppResources().getDisplayMetrics();
    /**
     * With markerSize 40 and width 1080, x must lie between -80 and 1160 to be kept.
     */
    private final float minX = 0 - ClusterRenderer.markerSize * 2;
    private final float maxX = this.metrics.widthPixels + ClusterRenderer.markerSize * 2;
    private final float minY = 0 - ClusterRenderer.markerSize * 2;
    private final float maxY = this.metrics.heightPixels + ClusterRenderer.markerSize * 2;

    @Override
    public ArrayList<ClusterGroup> cluster(
            @NonNull final Activity activity,
            @NonNull final LinkedHashMap<MarkerLayerItem, Boolean> items,
            @NonNull final MapProjection projection,
            @Nullable final TimedMapPosition lastPosition,
            @NonNull final TimedMapPosition thisPosition) {
        final ArrayList<ClusterGroup> markers = new ArrayList<ClusterGroup>(10);
        final ArrayList<PointItem> pointItems = new ArrayList<PointItem>();
        for (final Map.Entry<MarkerLayerItem, Boolean> e : items.entrySet()) {
            // Checked on every item so a cancelled run stops quickly and returns null, not a
            // partial list.
            if (isCancelled()) {
                return null;
            }
            if (!e.getValue()) {
                continue;
            }
            final MarkerLayerItem markerItem = e.getKey();
            final Point p = projection.project(markerItem.getPosition());
            if (p.x < this.minX || p.x > this.maxX) {
                continue;
            }
            if (p.y < this.minY || p.y > this.maxY) {
                continue;
            }
            pointItems.add(new PointItem(markerItem, p));
        }
        // Half the marker size, truncated: 45 gives 22.
        final int mz = (int) (0.5f * ClusterRenderer.markerSize);
        for (final PointItem pointItem : pointItems
             ) {
            if (isCancelled()) {
                return null;
            }
            boolean added = false;
            final int markerRects = markers.size();
            // Groups are tried in creation order, so the oldest group that accepts the point wins.
            for (int i = 0; i < markerRects; i++) {
                added = markers.get(i).tryAdd(pointItem);
                if (added) {
                    break;
                }
            }
            if (!added) {
                final Rect bounds = new Rect();
                bounds.left = pointItem.point.x - mz;
                bounds.right = pointItem.point.x + mz;
                // For point (100, 300), markerSize 40 and mz 20, the box is left 80, right 120,
                // top 260, bottom 300: centred on x, with its bottom edge on the point's row.
                bounds.top = (int) (pointItem.point.y - ClusterRenderer.markerSize / 2f - mz);
                bounds.bottom = (int) (pointItem.point.y - ClusterRenderer.markerSize / 2f + mz);
                markers.add(new ClusterGroup(bounds, pointItem));
            }
        }
        return markers;
    }
}
