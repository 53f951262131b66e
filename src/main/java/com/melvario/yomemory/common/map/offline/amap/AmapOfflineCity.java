/*
 * List item for one AMap offline city, whose download state is derived from the SDK city held in
 * its AmapCityInfo data.
 */
package com.melvario.yomemory.common.map.offline.amap;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.melvario.yomemory.common.map.offline.MapOfflineItem;
import com.melvario.yomemory.common.map.position.MapBound;

public class AmapOfflineCity
        extends MapOfflineItem<String, AmapCityInfo> {

    public AmapOfflineCity(String cityName, String cityCode, @NonNull MapBound bound,
            @Nullable AmapCityInfo updateInfo) {
        super(cityName, cityCode, bound, updateInfo);
    }

    //<editor-fold desc="Getter/Setter">

    @Override
    public DownloadState getDownloadState() {
        // Missing data or a missing SDK city counts as NOT_DOWNLOAD, which is how removeCity's
        // setData(null) resets an item.
        AmapCityInfo data = getData();
        if (data == null) return DownloadState.NOT_DOWNLOAD;
        OfflineMapCity cityInfo = data.city;
        if (cityInfo == null) return DownloadState.NOT_DOWNLOAD;
        // state codes reported by the AMap offline SDK
        switch (cityInfo.getState()) {
            // States 0 to 3 report SUCCESS once completeCode reaches 100, otherwise DOWNLOADING,
            // INSTALL, WAITING or PAUSE in that order; for example state 3 with code 40 gives
            // PAUSE, with code 100 SUCCESS.
            case 0:
                if (cityInfo.getcompleteCode() >= 100) return DownloadState.SUCCESS;
                return DownloadState.DOWNLOADING;
            case 1:
                if (cityInfo.getcompleteCode() >= 100) return DownloadState.SUCCESS;
                return DownloadState.INSTALL;
            case 2:
                if (cityInfo.getcompleteCode() >= 100) return DownloadState.SUCCESS;
                return DownloadState.WAITING;
            case 3:
                if (cityInfo.getcompleteCode() >= 100) return DownloadState.SUCCESS;
                return DownloadState.PAUSE;
            case 4:
                return DownloadState.SUCCESS;
            case 6:
                return DownloadState.NOT_DOWNLOAD;
        }
        // Any state not listed, such as 5, falls through to ERROR.
        return DownloadState.ERROR;
    }


    //</editor-fold>

}
