/*
 * Replaces the AMap base map with tiles from AMapTileProvider each time setZoomLevel is called,
 * and keeps at most one such tile overlay on the map.
 */
package com.melvario.yomemory.common.map.amap;

import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.melvario.yomemory.common.map.MapTangramFragment;

public class AMapTileLayer extends AMapAdapter {

    private TileOverlay tileOverlay;

    public AMapTileLayer(MapTangramFragment mapFragment) {
        super(mapFragment);
    }

    /**
     * The scale argument is not used; every call rebuilds the overlay from the current
     * getTangram() model and adds it at z-index 1.
     */
    @Override
    protected void setZoomLevel(int zoomLeveScale) {
        // Map type 0 under the tile overlay.
        map.setMapType(0);

        // Remove old one Tile
        if (tileOverlay != null) {
            tileOverlay.clearTileCache();
            tileOverlay.remove();
        }

        TileOverlayOptions tileOverlayOptions =
                new TileOverlayOptions().tileProvider(new AMapTileProvider(getTangram())).zIndex(1);
        this.tileOverlay = map.addTileOverlay(tileOverlayOptions);
    }
}
