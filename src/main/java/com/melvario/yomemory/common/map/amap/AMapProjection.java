/*
 * Maps an app geographic point to a screen pixel on an AMap map, converting it with
 * GpsUtil.toChina first so that it matches the map's coordinate system.
 */
package com.melvario.yomemory.common.map.amap;

import android.graphics.Point;
import android.support.annotation.NonNull;

import com.amap.api.maps.AMap;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.LatLng;
import com.melvario.yomemory.common.map.MapProjection;

import org.melvario.location.GeoPoint2;
import org.melvario.location.GpsUtil;

public class AMapProjection extends MapProjection {

    private final AMap map;

    public AMapProjection(@NonNull AMap map) {
        this.map = map;
    }

    @Override
    public Point project(GeoPoint2 geoPoint) {
        Projection projection = map.getProjection();
        // When the map has no projection, the origin (0, 0) is returned instead of null.
        if (projection == null) {
            return new Point(0, 0);
        }
        final GeoPoint2 china = GpsUtil.toChina(geoPoint);
        return projection.toScreenLocation(new LatLng(china.getLatitude(), china.getLongitude()));
    }
}
