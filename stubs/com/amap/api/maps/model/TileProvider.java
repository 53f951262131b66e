package com.amap.api.maps.model;

/**
 * Stand-in for the AMap SDK's tile source (the SDK is not rebuilt here).
 */
public interface TileProvider {
    int getTileWidth();

    int getTileHeight();
}
