/*
 * UI page for the AMap offline list that listens to SDK download callbacks itself and pushes
 * progress into the matching list item. It builds its own model (AmapMoLoader) and presenter
 * (AmapMoPresenter), and registers with the shared AmapOfflineManager in its constructor.
 */
package com.melvario.yomemory.common.map.offline.amap;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.melvario.yomemory.common.map.MapProvider;
import com.melvario.yomemory.common.map.offline.MapOfflinePage;
import com.melvario.yomemory.common.map.offline.OfflineMapRegistry;


public class AmapMoUiPage extends MapOfflinePage<String, AmapCityInfo, AmapOfflineCity, AmapMoLoader, AmapMoPresenter> implements OfflineMapManager.OfflineMapDownloadListener{
    @NonNull
    @Override
    public AmapMoLoader createModel(Uri uri) {
        return createPageData(uri);
    }

    @Override
    public AmapMoPresenter createMvcView() {
        return createPresenter();
    }

    public AmapMoUiPage() {
        AmapOfflineManager offlineManager = (AmapOfflineManager) OfflineMapRegistry
                .get(MapProvider.AMAP);
        // Callbacks reach the page after AmapOfflineManager has refreshed its own stored item for
        // status 0.
        offlineManager.addDownloadListener(this);
    }

    public AmapMoPresenter createPresenter() {
        return new AmapMoPresenter(this);
    }

    @NonNull
    public AmapMoLoader createPageData(Uri uri) {
        return new AmapMoLoader(uri);
    }


    @NonNull
    @Override
    public String getPageName() {
        return "AmapMoUi";
    }


    @Override
    public void onDownload(int status, int completeCode, String cityName) {
        // setupToolbar runs only on a callback that finds reloadPending false, and that callback
        // sets it.
        if (!reloadPending) {
            reloadPending = true;
            setupToolbar();
        }
        AmapMoPresenter presenter = getControllerView();
        // Without a presenter the callback stops after the toolbar step; status 7 also stops
        // before any item lookup.
        if (presenter == null) {
            return;
        }
        AmapMoLoader pageData = getModel();
        if (status == 7) {
            return;
        }
        // Progress comes from the page's findItem and is copied onto the model's item of the same
        // name, which is then passed to notifyItem.
        AmapCityInfo updateInfo = findItem(cityName);
        if (updateInfo != null) {
            AmapOfflineCity cityInfo = pageData.findItem(cityName);
            if (cityInfo != null) {
                cityInfo.setData(updateInfo);
                notifyItem(cityInfo);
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
