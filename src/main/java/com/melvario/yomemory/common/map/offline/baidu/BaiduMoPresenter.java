package com.melvario.yomemory.common.map.offline.baidu;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.map.offline.MapOfflineListPresenter;

public class BaiduMoPresenter
        extends MapOfflineListPresenter<Integer, BaiduMoUpdateInfo, BaiduCity, BaiduMoUiState> {

    /**
     * Tied to BaiduMoUiPage, which casts getControllerView() back to this type in its state callback.
     */
    protected BaiduMoPresenter(@NonNull final BaiduMoUiPage host) {
        super(host);
    }

}
