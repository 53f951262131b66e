/*
 * Wraps one Baidu SDK offline map object, turning its city search results into BaiduCity items and
 * fanning its state callbacks out to registered listeners. The constructor hands the SDK an
 * internal dispatcher. On each callback the dispatcher first refreshes the matching city's update
 * info and then forwards the callback, so listeners added through addListener see the refreshed
 * data. BaiduMoService and BaiduMoUiPage both register here and reach the same SDK object through
 * getOfflineMap.
 */
package com.melvario.yomemory.common.map.offline.baidu;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.melvario.yomemory.common.map.MapProvider;
import com.melvario.yomemory.common.map.offline.MapOfflineManager;
import com.melvario.yomemory.common.map.position.MapBound;

import java.util.ArrayList;
import java.util.List;

import org.melvario.location.ProviderLocation;
import org.melvario.model.Pair;
import org.melvario.util.CollectionUtils;
import org.melvario.util.WeakListenerRegistry;

/**
 * Manage baidu offline maps.
 *
 * @see BaiduMoUpdateInfo
 * @see BaiduCity
 */
public class BaiduMoManager extends MapOfflineManager<Integer, BaiduMoUpdateInfo, BaiduCity> {

    /**
     * Field initializers run before the constructor body, so init always receives a ready
     * dispatcher.
     */
    private final ListenerDispatcher listener = new ListenerDispatcher();

    @NonNull
    private final MKOfflineMap offlineMap = new MKOfflineMap();

    public BaiduMoManager() {
        super(MapProvider.BAIDU);
        this.offlineMap.init(this.listener);
    }

    public void addListener(@NonNull final MKOfflineMapListener listener) {
        this.listener.listeners.addListener(MKOfflineMapListener.class, listener);
    }

    @Override
    public void getData() {
        // Searches with a fixed query. Each result becomes a city with MapBound.NULL and its
        // current update info, passed to setSelectedItem together with its city name.
        final List<MKOLSearchRecord> records = this.offlineMap.searchCity("基础");
        if (!CollectionUtils.isEmpty(records)) {
            for (final MKOLSearchRecord record : records) {
                this.setSelectedItem(
                        new Pair<>(record.cityName, new BaiduCity(record.cityName, record.cityID,
                                MapBound.NULL, this.findInfo(record.cityID))));
            }
        }
    }

    @Nullable
    @Override
    protected BaiduMoUpdateInfo findInfo(final Integer key) {
        // Returns null when the SDK has no update element for the id, so a city that was never
        // downloaded carries null data.
        final MKOLUpdateElement update = this.offlineMap.getUpdateInfo(key);
        return update == null ? null : new BaiduMoUpdateInfo(update);
    }

    @Override
    protected List<BaiduCity> findItemsByCity(@NonNull final String cityName,
                                              @NonNull final ProviderLocation center) {
        final ArrayList<MKOLSearchRecord> records = this.offlineMap.searchCity(cityName);
        // A null or empty search result gives null rather than an empty list. Otherwise every
        // match gets the same bound, built from the search center with 0.5.
        if (CollectionUtils.isEmpty(records)) {
            return null;
        }
        final List<BaiduCity> cities = new ArrayList<>();
        for (final MKOLSearchRecord record : records) {
            cities.add(new BaiduCity(record.cityName, record.cityID, new MapBound(center, 0.5),
                    this.findInfo(record.cityID)));
        }
        return cities;
    }

    @NonNull
    public MKOfflineMap getOfflineMap() {
        return this.offlineMap;
    }

    @Override
    @NonNull
    public String getName() {
        return "BaiduMoManager";
    }

    private class ListenerDispatcher implements MKOfflineMapListener {

        private final WeakListenerRegistry listeners
                = new WeakListenerRegistry(BaiduMoManager.this);

        /**
         * 离线地图状态变化回调接口
         *
         * @param state 参见{@link MKOfflineMap}
         * @param cityId 城市ID，可用id作为索引获得指定城市下载进度可参考{@link MKOfflineMap#getUpdateInfo(int)}
         */
        @Override
        public void onGetOfflineMapState(final int state, final int cityId) {
            // Update info is looked up on every callback but applied only when state is 0,
            // matching the city by name. The refresh comes before forwarding so that listeners
            // read the new data.
            final BaiduMoUpdateInfo update = BaiduMoManager.this.findInfo(cityId);
            if (state == 0 && update != null) {
                final BaiduCity city = BaiduMoManager.this.findItem(update.updateElement.cityName);
                if (city != null) {
                    city.setData(update);
                }
            }
            for (final MKOfflineMapListener listener : this.listeners
                    .getListeners(MKOfflineMapListener.class)) {
                listener.onGetOfflineMapState(state, cityId);
            }
        }

    }

}
