/*
 * Chooses the concrete BaseMapController from the stored layer config. The map type's provider
 * selects the AMap or Baidu adapter directly, and for Google the separate map engine setting
 * selects the tile source.
 */
package com.melvario.yomemory.common.map;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.amap.AMapAdapter;
import com.melvario.yomemory.common.map.amap.AMapTileLayer;
import com.melvario.yomemory.common.map.baidu.BaiduMapAdapter;
import com.melvario.yomemory.common.map.google.GoogleMapAdapter;
import com.melvario.yomemory.common.map.osm.OsmAdapter;

/**
 * map factory
 */
public class MapFactory {

	public static BaseMapController create(final @NonNull MapTangramFragment mapTangram) {
		final BaseMapController controller;
		final MapProvider provider = MapConfig.getLayerConfig().getMapType().getProvider();
		final MapProvider tileProvider = MapConfig.getLayerConfig().getMapEngine();
		if (MapProvider.AMAP == provider) {
			controller = new AMapAdapter(mapTangram);
		} else if (MapProvider.BAIDU == provider) {
			controller = new BaiduMapAdapter(mapTangram);
		} else if (MapProvider.GOOGLE == provider) {
			// For the GOOGLE map type, an AMAP engine gives AMapTileLayer, GOOGLE gives
			// GoogleMapAdapter, and any other engine gives OsmAdapter. Unknown map types fall back
			// to Baidu.
			switch (tileProvider) {
				case AMAP:
					controller = new AMapTileLayer(mapTangram);
					break;
				case GOOGLE:
					controller = new GoogleMapAdapter(mapTangram);
					break;
				default:
					controller = new OsmAdapter(mapTangram);
					break;
			}
		} else {
			controller = new BaiduMapAdapter(mapTangram);
		}
		return controller;
	}
}
