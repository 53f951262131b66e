package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's map ready callback (the SDK is not rebuilt here).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
