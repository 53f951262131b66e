/*
 * Projects geographic points to screen pixels through a GoogleMap's current projection, converting
 * each point with GpsUtil.toChina first so it lands where GoogleMapOverlay draws it.
 */
package com.melvario.yomemory.common.map.google;

import android.graphics.Point;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.melvario.yomemory.common.map.MapProjection;

import org.melvario.location.GeoPoint2;
import org.melvario.location.GpsUtil;

public class GoogleProjection extends MapProjection {
    private final GoogleMap map;

    public GoogleProjection(@NonNull final GoogleMap map) {
        this.map = map;
    }

    @Override
    public Point project(final GeoPoint2 point) {
        final Projection prj;
        try {
            prj = map.getProjection();
        } catch (final Exception ignore) {
            // If the projection cannot be obtained, the point maps to the screen origin instead of
            // throwing.
            return new Point(0, 0);
        }
        final GeoPoint2 p = GpsUtil.toChina(point);
        return prj.toScreenLocation(new LatLng(p.getLatitude(), p.getLongitude()));
    }
}
