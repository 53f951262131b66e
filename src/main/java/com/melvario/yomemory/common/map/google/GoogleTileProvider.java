/*
 * Supplies 512 by 512 map tiles by URL, building each tile address through TileUrlProvider from
 * the source's base map type.
 */
package com.melvario.yomemory.common.map.google;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.UrlTileProvider;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.TileUrlProvider;

import java.net.URL;

public class GoogleTileProvider extends UrlTileProvider {

    private final MapTangramModel source;

    @NonNull
    private final TileUrlProvider urlBuilder;

    public GoogleTileProvider(@NonNull final MapTangramModel source) {
        super(512, 512);
        this.source = source;
        urlBuilder = new TileUrlProvider();
    }

    @Override
    public URL getTileUrl(final int x, final int y, final int zoom) {
        // The base map type is read on every request, so later tiles follow any change to the
        // source.
        return urlBuilder.getTileUrl(source.getBaseMapType().getType(), x, y, zoom);
    }
}
