/*
 * Adapts an AMap SDK OfflineMapCity to the app's DownloadProgress interface so offline items can
 * report size and completion. AmapOfflineCity reads the wrapped city through the package-private
 * field to work out its download state.
 */
package com.melvario.yomemory.common.map.offline.amap;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.melvario.yomemory.common.map.offline.DownloadProgress;

public class AmapCityInfo implements DownloadProgress {

    /**
     * Package-private so AmapOfflineCity can read the SDK state directly; the getters treat a null
     * city as nothing downloaded.
     */
    final OfflineMapCity city;

    public AmapCityInfo(OfflineMapCity city) {
        this.city = city;
    }

    //<editor-fold desc="Getter/Setter">

    @Override
    public long getTotalSize() {
        return (city == null) ? 0L : city.getSize();
    }

    @Override
    public float getPercent() {
        // Passes the SDK completeCode through as a float, so a code of 45 reports 45.0f; a null
        // city reports 0.
        return (city == null) ? 0f : city.getcompleteCode();
    }


    //</editor-fold>


    @Override
    public String toString() {
        return "AMapMoUpdateInfo{" +
                "cityName=" + city.getCity() +
                ", totalSize=" + city.getSize() +
                ", finishRatio=" + city.getcompleteCode() +
                '}';
    }
}
