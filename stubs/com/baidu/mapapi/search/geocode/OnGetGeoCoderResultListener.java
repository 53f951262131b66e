package com.baidu.mapapi.search.geocode;

/**
 * Stand-in for the Baidu map SDK's geocoding callback (the SDK is not rebuilt here).
 */
public interface OnGetGeoCoderResultListener {
    void onGetGeoCodeResult(GeoCodeResult result);

    void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
