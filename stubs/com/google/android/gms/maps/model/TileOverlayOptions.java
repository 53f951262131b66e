package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's tile layer options (the SDK is not rebuilt here).
 */
public final class TileOverlayOptions {

    TileProvider tileProvider;
    float zIndex;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        this.tileProvider = provider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
