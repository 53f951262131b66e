/*
 * Copies the options once; only the position can change later, unlike the SDK's marker, which also
 * sets icon, anchor and drag flag.
 */
package com.amap.api.maps.model;

/**
 * Stand-in for the AMap SDK's marker (the SDK is a renderer and is not rebuilt here).
 */
public final class Marker extends MapObject {

    private LatLng position;
    private final BitmapDescriptor icon;
    private final boolean draggable;
    private final float anchorU;
    private final float anchorV;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.icon = options.icon;
        this.draggable = options.draggable;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        setZIndex(options.zIndex);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }
}
