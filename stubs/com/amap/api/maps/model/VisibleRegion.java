package com.amap.api.maps.model;

/**
 * Stand-in for the AMap SDK's visible area (the SDK is not rebuilt here).
 */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
