/*
 * Page model bound to the manager registered for BAIDU, which must be a BaiduMoManager.
 */
package com.melvario.yomemory.common.map.offline.baidu;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.map.MapProvider;
import com.melvario.yomemory.common.map.offline.MapOfflinePageBase;
import com.melvario.yomemory.common.map.offline.OfflineMapRegistry;

import org.melvario.mvc.Model;

public class BaiduMoUiState extends MapOfflinePageBase<Integer, BaiduMoUpdateInfo, BaiduCity> {

    public BaiduMoUiState(@Nullable final Uri params) {
        super(params, (BaiduMoManager) OfflineMapRegistry.get(MapProvider.BAIDU));
        // Only the Uri constructor marks the model as needing a load; the boolean constructor
        // leaves the status to the base class.
        this.setStatus(Model.LoadState.NEED_LOAD);
    }

    public BaiduMoUiState(final boolean setup) {
        super(setup, (BaiduMoManager) OfflineMapRegistry.get(MapProvider.BAIDU));
    }

}
