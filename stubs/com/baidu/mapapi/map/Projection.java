package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

import mapstandin.WebMercator;

/**
 * Stand-in for the Baidu map SDK's projection (the SDK is a renderer and is not rebuilt
 * here), through the stand-ins' shared Web Mercator.
 */
public final class Projection {

    private final WebMercator mercator;

    Projection(LatLng target, float zoom, int width, int height) {
        this.mercator = new WebMercator(target.latitude, target.longitude, zoom, width, height);
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point(mercator.screenX(latLng.longitude), mercator.screenY(latLng.latitude));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(mercator.latitudeAt(point.y), mercator.longitudeAt(point.x));
    }
}
