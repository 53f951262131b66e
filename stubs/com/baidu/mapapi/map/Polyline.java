package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/**
 * Stand-in for the Baidu map SDK's polyline (the SDK is a renderer and is not rebuilt here).
 */
public final class Polyline extends Overlay {

    List<LatLng> points;
    int color;
    int width;
    boolean dotted;

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }

    public boolean isDottedLine() {
        return dotted;
    }
}
