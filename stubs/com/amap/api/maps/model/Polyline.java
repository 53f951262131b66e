package com.amap.api.maps.model;

import java.util.List;

/**
 * Stand-in for the AMap SDK's polyline (the SDK is a renderer and is not rebuilt here).
 */
public final class Polyline extends MapObject {

    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final boolean dotted;

    public Polyline(PolylineOptions options) {
        this.points = options.points;
        this.color = options.color;
        this.width = options.width;
        this.dotted = options.dotted;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isDottedLine() {
        return dotted;
    }
}
