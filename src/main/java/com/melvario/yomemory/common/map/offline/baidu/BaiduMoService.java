/*
 * Carries out start, pause and remove requests for Baidu offline cities and republishes SDK
 * progress. Requests arrive as EventBus events tagged "baidu", and a key equal to Event.NONE means
 * every city in the store. The constructor registers a state listener with the registered
 * BaiduMoManager and keeps that manager's SDK object. Commands and callbacks therefore go through
 * the same offline map the manager searched with. State changes update the matching store item,
 * which is then posted on the default EventBus inside a wrapper for consumers.
 */
package com.melvario.yomemory.common.map.offline.baidu;

import android.support.annotation.NonNull;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.melvario.yomemory.common.map.MapProvider;
import com.melvario.yomemory.common.map.offline.MapOfflineItem;
import com.melvario.yomemory.common.map.offline.OfflineMapRegistry;
import com.melvario.yomemory.common.map.offline.service.Event;
import com.melvario.yomemory.common.map.offline.service.ManagerWrapper;
import com.melvario.yomemory.common.map.offline.service.MapOfflineService;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.util.ObjectUtils;

public class BaiduMoService
        extends MapOfflineService<Integer, BaiduMoUpdateInfo, BaiduCity, BaiduCityStore> {

    private final MapStateListener listener = new MapStateListener();

    @NonNull
    private final MKOfflineMap offlineMap;

    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    protected BaiduCityStore createManager() {
        return this.newCityStore();
    }

    public BaiduMoService() {
        // The registry entry for BAIDU must be a BaiduMoManager, or this cast fails.
        final BaiduMoManager mo = (BaiduMoManager) OfflineMapRegistry.get(MapProvider.BAIDU);
        mo.addListener(this.listener);
        this.offlineMap = mo.getOfflineMap();
    }

    /**
     * Subclasses may override this to supply a different store; by default it wraps the manager
     * registered for BAIDU.
     */
    @NonNull
    protected BaiduCityStore newCityStore() {
        final BaiduMoManager mgr = (BaiduMoManager) OfflineMapRegistry.get(MapProvider.BAIDU);
        return new BaiduCityStore(mgr);
    }

    @SuppressWarnings("unused")
    @Subscriber(mode = ThreadMode.POST, tag = "baidu")
    private void onBeginEvent(@NonNull final Event.BeginEvent<Integer> event) {
        this.startDownload(event.getValue());
    }

    @SuppressWarnings("unused")
    @Subscriber(mode = ThreadMode.POST, tag = "baidu")
    private void onPauseEvent(@NonNull final Event.PauseEvent<Integer> event) {
        this.pauseDownload(event.getValue());
    }

    @SuppressWarnings("unused")
    @Subscriber(mode = ThreadMode.POST, tag = "baidu")
    private void onRemoveEvent(@NonNull final Event.RemoveEvent<Integer> event) {
        this.removeDownload(event.getValue());
    }

    protected void startDownload(final Integer key) {
        // A single key goes straight to the SDK. For NONE, only cities not already at SUCCESS are
        // started: with A at SUCCESS and B at PAUSE, only B starts.
        if (!ObjectUtils.equalsSafe(Event.NONE, key)) {
            this.offlineMap.start(key);
        }else {
            for (final BaiduCity market : this.manager.getStore().getItems()
                    .values()) {
                if (MapOfflineItem.DownloadState.SUCCESS != market.getDownloadState()) {
                    this.offlineMap.start(market.getKey());
                }
            }
        }
    }

    protected void pauseDownload(final Integer key) {
        // Works like startDownload: when pausing everything, cities already at SUCCESS are
        // skipped.
        if (!ObjectUtils.equalsSafe(Event.NONE, key)) {
            this.offlineMap.pause(key);
        }else {
            for (final BaiduCity market : this.manager.getStore().getItems()
                    .values()) {
                if (MapOfflineItem.DownloadState.SUCCESS != market.getDownloadState()) {
                    this.offlineMap.pause(market.getKey());
                }
            }
        }
    }

    protected void removeDownload(final Integer key) {
        // The SDK entry is removed first. Then only the first store item whose key loosely equals
        // the request has its data cleared, so it reads NOT_DOWNLOAD afterwards.
        if (!ObjectUtils.equalsSafe(Event.NONE, key)) {
            this.offlineMap.remove(key);
            for (final BaiduCity market : this.manager.getStore().getItems()
                    .values()) {
                if (ObjectUtils.equalsLoosely(market.getKey(), key)) {
                    market.setData(null);
                    break;
                }
            }
        }else {
            // Removing everything ignores download state and clears the data of each item.
            for (final BaiduCity market : this.manager.getStore().getItems()
                    .values()) {
                this.offlineMap.remove(market.getKey());
                market.setData(null);
            }
        }
    }

    private class MapStateListener implements MKOfflineMapListener {

        /**
         * 离线地图状态变化回调接口
         *
         * @param state 参见{@link MKOfflineMap}
         * @param cityId 城市ID，可用id作为索引获得指定城市下载进度可参考{@link
         *               MKOfflineMap#getUpdateInfo(int)}
         */
        @Override
        public void onGetOfflineMapState(final int state, final int cityId) {
            // States 0 and 6 both refresh the store item matched by city name; 0 posts it in a
            // writable wrapper and 6 in a read-only one. State 4 and any other state change
            // nothing.
            switch (state) {
                case 0: {
                    final MKOLUpdateElement update = BaiduMoService.this.offlineMap
                            .getUpdateInfo(cityId);
                    // Nothing is posted when the SDK has no update element or when no store item
                    // has that city name.
                    if (update != null) {
                        final BaiduCity market = BaiduMoService.this.manager
                                .getStore().findItem(update.cityName);
                        if (market != null) {
                            market.setData(new BaiduMoUpdateInfo(update));
                            EventBus.getDefault()
                                    .post(new ManagerWrapper.WritableWrapper<>(market));
                        }
                    }
                    break;
                }
                case 4:
                    break;
                case 6: {
                    final MKOLUpdateElement update = BaiduMoService.this.offlineMap
                            .getUpdateInfo(cityId);
                    if (update != null) {
                        final BaiduCity market = BaiduMoService.this.manager
                                .getStore().findItem(update.cityName);
                        if (market != null) {
                            market.setData(new BaiduMoUpdateInfo(update));
                            EventBus.getDefault()
                                    .post(new ManagerWrapper.ReadOnlyWrapper<>(market));
                        }
                    }
                }
            }
        }

    }

}
