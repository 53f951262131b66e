package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's coordinate box (the SDK is not rebuilt here).
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
