package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's tile source (the SDK is not rebuilt here).
 */
public interface TileProvider {
    int getTileWidth();

    int getTileHeight();
}
