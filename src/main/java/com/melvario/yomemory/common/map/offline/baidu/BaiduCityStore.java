/*
 * Binds the generic offline manager state to the Baidu city types; all of its behaviour comes from
 * the base class, built around the given manager.
 */
package com.melvario.yomemory.common.map.offline.baidu;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.offline.MapOfflineManager;
import com.melvario.yomemory.common.map.offline.service.OfflineManagerState;

public class BaiduCityStore extends OfflineManagerState<Integer, BaiduMoUpdateInfo, BaiduCity> {

    public BaiduCityStore(
            @NonNull final MapOfflineManager<Integer, BaiduMoUpdateInfo, BaiduCity> manager) {
        super(manager);
    }

}
