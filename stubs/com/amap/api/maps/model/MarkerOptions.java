/*
 * Collects settings read once by Marker's constructor; the default anchor 0.5, 1 puts the point at
 * the icon's bottom centre.
 */
package com.amap.api.maps.model;

/**
 * Stand-in for the AMap SDK's marker options (the SDK is not rebuilt here).
 */
public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;
    boolean draggable;
    float zIndex;
    float anchorU = 0.5f;
    float anchorV = 1f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }
}
