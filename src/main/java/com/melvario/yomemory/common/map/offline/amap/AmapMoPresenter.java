/*
 * List presenter specialised to AMap cities; its constructor is protected, and
 * AmapMoUiPage.createPresenter builds it around the page itself.
 */
package com.melvario.yomemory.common.map.offline.amap;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.offline.MapOfflinePage;
import com.melvario.yomemory.common.map.offline.MapOfflineListPresenter;

public class AmapMoPresenter extends
        MapOfflineListPresenter<String, AmapCityInfo, AmapOfflineCity, AmapMoLoader> {

    protected AmapMoPresenter(
            @NonNull MapOfflinePage<String, AmapCityInfo, AmapOfflineCity, AmapMoLoader, ?> page) {
        super(page);
    }
}
