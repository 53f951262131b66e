/*
 * Binds OfflineManagerState to the AMap key, progress and item types. AmapMoService builds one
 * around the shared AmapOfflineManager and reaches the stored cities through getStore().
 */
package com.melvario.yomemory.common.map.offline.amap;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.offline.MapOfflineManager;
import com.melvario.yomemory.common.map.offline.service.OfflineManagerState;

@SuppressWarnings("WeakerAccess")
public class AmapManagerWrapper extends
        OfflineManagerState<String, AmapCityInfo, AmapOfflineCity> {
    public AmapManagerWrapper(@NonNull MapOfflineManager<String, AmapCityInfo, AmapOfflineCity> store) {
        super(store);
    }
}
