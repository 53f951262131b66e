/*
 * Supplies AMap with URLs for 512 by 512 pixel tiles by handing each request to a TileUrlProvider.
 * The base map type is read from the model on every request, so a changed type affects tiles
 * loaded afterwards.
 */
package com.melvario.yomemory.common.map.amap;

import android.support.annotation.NonNull;

import com.amap.api.maps.model.UrlTileProvider;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.TileUrlProvider;

import org.melvario.geom.Range3D;

import java.net.URL;

public class AMapTileProvider extends UrlTileProvider {

    @NonNull
    private final TileUrlProvider tileSource;
    private final MapTangramModel source;

    public AMapTileProvider(@NonNull MapTangramModel source) {
        super(512, 512);
        this.source = source;
        this.tileSource = new TileUrlProvider() {
            // Shifts the third coordinate down by one before the default mapping.
            @Override
            public Range3D<Integer> toTileCoord(int x, int y, int z) {
                return super.toTileCoord(x, y, z - 1);
            }
        };
    }

    @Override
    public URL getTileUrl(int x, int y, int z) {
        return tileSource.getTileUrl(source.getBaseMapType().getType(), x, y, z);
    }

}
