/*
 * Adapts an osmdroid MapView to the app's MapProjection by turning a geographic point into the
 * view's pixel coordinates through the map's current projection.
 */
package com.melvario.yomemory.common.map.osm;

import android.graphics.Point;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.MapProjection;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.melvario.location.GeoPoint2;

public class MapProjectionAdapter extends MapProjection {

    private final MapView mapView;

    public MapProjectionAdapter(@NonNull MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public Point project(GeoPoint2 geoCoord) {
        final Projection projection = mapView.getProjection();
        // Before the map has a projection, every point maps to the origin instead of failing. The
        // pixel values below are truncated toward zero by the int cast, so 12.9 becomes 12.
        if (projection == null) {
            return new Point(0, 0);
        }
        final double x = projection.getLongPixelXFromLongitude(geoCoord.getLongitude());
        final double y = projection.getLongPixelYFromLatitude(geoCoord.getLatitude());
        return new Point((int) x, (int) y);
    }

}
