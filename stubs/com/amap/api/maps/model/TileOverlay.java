package com.amap.api.maps.model;

/**
 * Stand-in for the AMap SDK's tile layer (the SDK is a renderer and is not rebuilt here): the
 * tile source kept as an object on the map's overlay list.
 */
public final class TileOverlay extends MapObject {

    private final TileProvider tileProvider;

    public TileOverlay(TileOverlayOptions options) {
        this.tileProvider = options.tileProvider;
        setZIndex(options.zIndex);
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    /** No tile is ever fetched, so there is no cache to drop. */
    public void clearTileCache() {
    }
}
