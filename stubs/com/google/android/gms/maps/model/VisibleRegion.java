package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's visible area (the SDK is not rebuilt here).
 */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
