/*
 * Owns the app's AMap OfflineMapManager and exposes it to the page, loader and service through
 * OfflineMapRegistry. The SDK manager is built with one inner listener, which receives every
 * callback, refreshes the stored item for status 0 and then forwards the callback to each listener
 * added through addDownloadListener. It also resolves cities by name or code into AmapOfflineCity
 * items.
 */
package com.melvario.yomemory.common.map.offline.amap;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.map.MapProvider;
import com.melvario.yomemory.common.map.offline.MapOfflineManager;
import com.melvario.yomemory.common.map.position.MapBound;

import java.util.Collections;
import java.util.List;

import org.melvario.location.ProviderLocation;
import org.melvario.model.Pair;
import org.melvario.util.WeakListenerRegistry;

/**
 * Manager of Amap offline map, integrated with {@link OfflineMapRegistry}
 * <p/>
 * Remember to use {@link YomApp#getApp()} for initiating {@link OfflineMapManager}
 */
public class AmapOfflineManager extends MapOfflineManager<String, AmapCityInfo,
        AmapOfflineCity> {

    private final OfflineMapManager manager;
    private final AmapManagerListener downloadListener;

    public AmapOfflineManager() {
        super(MapProvider.AMAP);
        downloadListener = new AmapManagerListener();
        // downloadListener is created first because the SDK constructor takes it.
        manager = new OfflineMapManager(YomApp.getApp(), downloadListener);
    }


    /**
     * Listeners are stored under the OfflineMapDownloadListener class and called from
     * AmapManagerListener.onDownload; update checks and remove results are not forwarded.
     */
    public void addDownloadListener(@NonNull OfflineMapManager.OfflineMapDownloadListener listener) {
        downloadListener.listeners.addListener(OfflineMapManager.OfflineMapDownloadListener.class,
                listener);
    }

    @Override
    public void getData() {
        // Selects a fixed summary entry by name, falling back to a second fixed name when the
        // first is missing; with neither, no item is selected.
        OfflineMapCity cityInfo = manager.getItemByCityName("全国概要图");
        if (cityInfo == null) {
            cityInfo = manager.getItemByCityName("基础功能包");
        }
        if (cityInfo != null) {
            AmapOfflineCity amapOfflineCity = new AmapOfflineCity(cityInfo.getCity(),
                    cityInfo.getCode(), MapBound.NULL, getCityInfo(cityInfo.getCode()));
            setSelectedItem(new Pair<>(cityInfo.getCity(), amapOfflineCity));
        }
    }

    @Override
    @Nullable
    protected List<AmapOfflineCity> findItemsByCity(@NonNull String query,
            @NonNull ProviderLocation location) {
        // Only an exact SDK match for the query is returned, as a one-element list; a miss returns
        // null rather than an empty list, and the location only shapes the bound.
        OfflineMapCity cityInfo = manager.getItemByCityName(query);
        if (cityInfo == null) {
            return null;
        }
        return Collections.singletonList(new AmapOfflineCity(cityInfo.getCity(), cityInfo.getCode(),
                new MapBound(location, 0.5), getCityInfo(cityInfo.getCode())));
    }

    @Override
    @Nullable
    protected AmapCityInfo findInfo(String key) {
        return getCityInfo(key);
    }

    /**
     * Tries the argument as a city code, then as a city name, so callers may pass either;
     * onDownload relies on this by passing a name. Returns null when both lookups fail.
     */
    @Nullable
    protected AmapCityInfo getCityInfo(String cityCode) {
        OfflineMapCity city = manager.getItemByCityCode(cityCode);
        if (city == null) {
            city = manager.getItemByCityName(cityCode);
        }
        return city == null ? null : new AmapCityInfo(city);
    }

    @NonNull
    public OfflineMapManager getManager() {
        return manager;
    }

    @NonNull
    @Override
    public String getName() {
        return "AMapMoManager";
    }

    private class AmapManagerListener implements OfflineMapManager.OfflineMapDownloadListener {
        /**
         * Filled by addDownloadListener and read on every download callback.
         */
        private final WeakListenerRegistry listeners = new WeakListenerRegistry(AmapOfflineManager.this);

        @Override
        public void onDownload(int status, int completeCode, String cityName) {
            // For status 0 the stored item's data is refreshed before listeners run, so
            // AmapMoService and AmapMoUiPage read the new progress.
            if(status == 0){
                AmapCityInfo cityInfo = getCityInfo(cityName);
                if(cityInfo != null) {
                    AmapOfflineCity offlineCity = findItem(cityName);
                    if (offlineCity != null) {
                        offlineCity.setData(cityInfo);
                    }
                }
            }
            // Every status is forwarded, including those not handled above.
            for (OfflineMapManager.OfflineMapDownloadListener listener : listeners
                    .getListeners(OfflineMapManager.OfflineMapDownloadListener.class)) {
                listener.onDownload(status, completeCode, cityName);
            }
        }

        @Override
        public void onCheckUpdate(boolean hasNew, String name) {

        }

        @Override
        public void onRemove(boolean success, String name, String describe) {

        }
    }
}
