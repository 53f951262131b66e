package com.baidu.mapapi.map.offline;

/**
 * Stand-in for the Baidu map SDK's offline map callback (the SDK is not rebuilt here).
 */
public interface MKOfflineMapListener {
    void onGetOfflineMapState(int type, int state);
}
