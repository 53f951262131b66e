package com.amap.api.maps.model;

import java.net.URL;

/**
 * Stand-in for the AMap SDK's tile source by address (the SDK is not rebuilt here): the app says
 * where each tile is; the stand-in map draws none and fetches none.
 */
public abstract class UrlTileProvider implements TileProvider {

    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);

    @Override
    public int getTileWidth() {
        return width;
    }

    @Override
    public int getTileHeight() {
        return height;
    }
}
