package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's coordinate pair (the SDK is not rebuilt here).
 */
public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
