/*
 * Converts between LatLng and view pixels for the camera and view size captured when the
 * projection is made.
 */
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

import mapstandin.WebMercator;

/**
 * Stand-in for the AMap SDK's projection (the SDK is a renderer and is not rebuilt
 * here), through the stand-ins' shared Web Mercator.
 */
public final class Projection {

    private final WebMercator mercator;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.mercator = new WebMercator(target.latitude, target.longitude, zoom, width, height);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point(mercator.screenX(latLng.longitude), mercator.screenY(latLng.latitude));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(mercator.latitudeAt(point.y), mercator.longitudeAt(point.x));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}
