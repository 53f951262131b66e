/*
 * Offline map page for Baidu that builds its own model and presenter and receives SDK state
 * callbacks through the registered BaiduMoManager. Because the manager's dispatcher refreshes its
 * own city before forwarding, the page then copies the update into its model's city and redraws
 * that row.
 */
package com.melvario.yomemory.common.map.offline.baidu;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.melvario.yomemory.common.map.MapProvider;
import com.melvario.yomemory.common.map.offline.MapOfflinePage;
import com.melvario.yomemory.common.map.offline.OfflineMapRegistry;


public class BaiduMoUiPage
        extends MapOfflinePage<Integer, BaiduMoUpdateInfo, BaiduCity, BaiduMoUiState, BaiduMoPresenter>
        implements MKOfflineMapListener {

    /**
     * Both create methods delegate to newModel and newPresenter, which subclasses may override.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public BaiduMoUiState createModel(final Uri params) {
        return this.newModel(params);
    }

    @SuppressWarnings("unchecked")
    @Override
    public BaiduMoPresenter createMvcView() {
        return this.newPresenter();
    }

    public BaiduMoUiPage() {
        final BaiduMoManager mgr = (BaiduMoManager) OfflineMapRegistry.get(MapProvider.BAIDU);
        mgr.addListener(this);
    }

    public BaiduMoPresenter newPresenter() {
        return new BaiduMoPresenter(this);
    }

    @NonNull
    public BaiduMoUiState newModel(final Uri params) {
        return new BaiduMoUiState(params);
    }

    /**
     * 离线地图状态变化回调接口
     *
     * @param state 参见{@link com.baidu.mapapi.map.offline.MKOfflineMap}
     * @param cityId 城市ID，可用id作为索引获得指定城市下载进度可参考{@link
     *               com.baidu.mapapi.map.offline.MKOfflineMap#getUpdateInfo(int)}
     */
    @Override
    public void onGetOfflineMapState(final int state, final int cityId) {
        // Only a callback that arrives while reloadPending is false sets it and redraws the
        // toolbar. This step runs even before a presenter exists.
        if (!this.reloadPending) {
            this.reloadPending = true;
            this.setupToolbar();
        }
        final BaiduMoPresenter view = this.getControllerView();
        // Without a presenter there is nothing to notify, so the model update is skipped too.
        if (view == null) {
            return;
        }
        final BaiduMoUiState model = this.getModel();
        switch (state) {
            case 0: {
                // Only state 0 is handled: the update found by city id is applied to the model
                // city with the same name, and then that item is redrawn.
                final BaiduMoUpdateInfo update = this.findItem(cityId);
                if (update != null) {
                    final BaiduCity city = model.findItem(update.updateElement.cityName);
                    if (city != null) {
                        city.setData(update);
                        this.notifyItem(city);
                    }
                }
                break;
            }
            default: {
            }
        }
    }

    @Override
    @NonNull
    public String getPageName() {
        return "BaiduMapOffline";
    }

}
