/*
 * Wraps one city's offline map record, keyed by the SDK's integer city id, and turns the SDK
 * update element held in its data into the app's DownloadState, which the list and the bulk start,
 * pause and remove actions read.
 */
package com.melvario.yomemory.common.map.offline.baidu;

import android.support.annotation.NonNull;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.melvario.yomemory.common.map.offline.MapOfflineItem;
import com.melvario.yomemory.common.map.position.MapBound;

/**
 * Item of Baidu maps store.
 *
 * @see BaiduMoUpdateInfo
 */
public class BaiduCity extends MapOfflineItem<Integer, BaiduMoUpdateInfo> {

    public BaiduCity(final String cityName, final Integer cityId, @NonNull final MapBound bound,
                     final BaiduMoUpdateInfo updateInfo) {
        super(cityName, cityId, bound, updateInfo);
    }

    @Override
    public DownloadState getDownloadState() {
        final BaiduMoUpdateInfo data = this.getData();
        // Data is set to null when a download is removed, and a city with no update info has none
        // either, so both cases read as not downloaded.
        if (data == null) {
            return DownloadState.NOT_DOWNLOAD;
        }
        final MKOLUpdateElement update = data.updateElement;
        if (update == null) {
            return DownloadState.NOT_DOWNLOAD;
        }
        // For codes 1, 2 and 3 a ratio of 100 or more overrides the code: status 3 with ratio 100
        // gives SUCCESS, with ratio 40 gives PAUSE. Codes 4 and 10 are SUCCESS, and any other code
        // is ERROR.
        switch (update.status) {
            case 1: {
                if (update.ratio >= 100) {
                    return DownloadState.SUCCESS;
                }
                return DownloadState.DOWNLOADING;
            }
            case 2: {
                if (update.ratio >= 100) {
                    return DownloadState.SUCCESS;
                }
                return DownloadState.WAITING;
            }
            case 3: {
                if (update.ratio >= 100) {
                    return DownloadState.SUCCESS;
                }
                return DownloadState.PAUSE;
            }
            case 4:
            case 10:
                return DownloadState.SUCCESS;
            default:
                return DownloadState.ERROR;
        }
    }

}
