/*
 * Android service that turns begin, pause and remove events from the EventBus into AMap SDK calls,
 * and posts SDK progress back as wrapper events. The constructor hooks a listener onto the shared
 * AmapOfflineManager and takes its SDK manager; the base onCreate then builds the
 * AmapManagerWrapper and registers the subscriber methods. For start and remove, a code equal to
 * Event.NONE targets every stored city instead of one.
 */
package com.melvario.yomemory.common.map.offline.amap;

import android.support.annotation.NonNull;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.melvario.yomemory.common.map.MapProvider;
import com.melvario.yomemory.common.map.offline.MapOfflineItem;
import com.melvario.yomemory.common.map.offline.OfflineMapRegistry;
import com.melvario.yomemory.common.map.offline.service.Event;
import com.melvario.yomemory.common.map.offline.service.ManagerWrapper;
import com.melvario.yomemory.common.map.offline.service.MapOfflineService;

import java.util.Map;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class AmapMoService extends MapOfflineService<String, AmapCityInfo, AmapOfflineCity,
        AmapManagerWrapper> {

    /**
     * Called for each SDK callback through AmapOfflineManager's listener registry; it writes
     * progress into the stored items and posts wrappers.
     */
    private final AmapServiceListener listener;
    /**
     * SDK manager shared with AmapOfflineManager, so downloads started here are the ones its
     * listener reports on.
     */
    @NonNull
    private final OfflineMapManager sdkManager;

    public AmapMoService() {
        listener = new AmapServiceListener();
        final AmapOfflineManager offlineManager = (AmapOfflineManager) OfflineMapRegistry
                .get(MapProvider.AMAP);
        // The SDK reports to AmapOfflineManager's inner listener, which then calls each registered
        // listener; this is how the service receives progress.
        offlineManager.addDownloadListener(listener);
        this.sdkManager = offlineManager.getManager();
    }

    @NonNull
    @Override
    protected AmapManagerWrapper createManager() {
        // Wraps the same registry instance used in the constructor, so the store and sdkManager
        // belong to one manager.
        final AmapOfflineManager offlineManager = (AmapOfflineManager) OfflineMapRegistry
                .get(MapProvider.AMAP);
        return new AmapManagerWrapper(offlineManager);
    }


    /**
     * Receives BeginEvent posts carrying the "amap" tag; POST mode runs it on the posting thread.
     */
    @Subscriber(tag = "amap", mode = ThreadMode.POST)
    private void onBeginEvent(Event.BeginEvent<String> event) {
        startDownload(event.getValue());
    }

    @Subscriber(tag = "amap", mode = ThreadMode.POST)
    private void onPauseEvent(Event.PauseEvent<String> event) {
        pauseDownload(event.getValue());
    }

    @Subscriber(tag = "amap", mode = ThreadMode.POST)
    private void onRemoveEvent(Event.RemoveEvent<String> event) {
        removeCity(event.getValue());
    }

    /**
     * Starts one city by code or, when the code equals Event.NONE, every stored city not yet in
     * SUCCESS state. Example: with three stored cities of which one is SUCCESS, two
     * downloadByCityCode calls are made. An AMapException is logged and does not stop the loop
     * over the remaining cities.
     */
    protected void startDownload(String cityCode) {
        if (!ObjectUtils.equalsSafe(Event.NONE, cityCode)) {
            try {
                sdkManager.downloadByCityCode(cityCode);
            } catch (AMapException e) {
                LogUtil.error("AMapMoService", "begin download failed: " + cityCode, e);
            }
        } else {
            Map<String, AmapOfflineCity> books = manager.getStore().getItems();
            for (AmapOfflineCity cityInfo : books.values()) {
                if (MapOfflineItem.DownloadState.SUCCESS != cityInfo.getDownloadState()) {
                    try {
                        sdkManager.downloadByCityCode(cityInfo.getKey());
                    } catch (AMapException e) {
                        LogUtil.error("AMapMoService", "begin download failed: " + cityCode, e);
                    }
                }
            }
        }
    }

    protected void pauseDownload(String cityCode) {
        sdkManager.pause();
    }

    /**
     * Passes the item's title to sdkManager.remove and clears the item's data, so getDownloadState
     * falls back to NOT_DOWNLOAD.
     */
    protected void removeCity(String cityCode) {
        if (!ObjectUtils.equalsSafe(Event.NONE, cityCode)) {
            Map<String, AmapOfflineCity> books = manager.getStore().getItems();
            for (AmapOfflineCity cityInfo : books.values()) {
                // Keys are compared loosely with the requested code; the break means only the
                // first match is removed.
                if (!ObjectUtils.equalsLoosely((Object) cityInfo.getKey(), (Object) cityCode)) {
                    continue;
                }
                sdkManager.remove(cityInfo.getTitle());
                cityInfo.setData(null);
                break;
            }
        } else {
            // With Event.NONE every stored item is removed and cleared, whatever its state.
            Map<String, AmapOfflineCity> books = manager.getStore().getItems();
            for (AmapOfflineCity cityInfo : books.values()) {
                sdkManager.remove(cityInfo.getTitle());
                cityInfo.setData(null);
            }
        }
    }

    /**
     * Turns SDK download callbacks into wrapper events; other statuses, update checks and remove
     * results are ignored here.
     */
    private class AmapServiceListener implements OfflineMapManager.OfflineMapDownloadListener {

        @Override
        public void onDownload(int status, int completeCode, String cityName) {
            // Status 0 rebuilds the item's data from the SDK city and posts a WritableWrapper;
            // status 4 does the same but posts a ReadOnlyWrapper. Nothing is posted when the SDK
            // or the store has no entry for the name.
            if (status == 0) {
                OfflineMapCity city = sdkManager.getItemByCityName(cityName);
                if (city != null) {
                    AmapOfflineCity cityInfo = manager.getStore().findItem(cityName);
                    if (cityInfo != null) {
                        // The new AmapCityInfo wraps the city the SDK returns now, so progress
                        // read after the post reflects this callback.
                        cityInfo.setData(new AmapCityInfo(city));
                        EventBus.getDefault().post(new ManagerWrapper.WritableWrapper<>(cityInfo));
                    }
                }
            } else if (status == 4) {
                OfflineMapCity city = sdkManager.getItemByCityName(cityName);
                if (city != null) {
                    AmapOfflineCity cityInfo = manager.getStore().findItem(cityName);
                    if (cityInfo != null) {
                        cityInfo.setData(new AmapCityInfo(city));
                        EventBus.getDefault().post(new ManagerWrapper.ReadOnlyWrapper<>(cityInfo));
                    }
                }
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
