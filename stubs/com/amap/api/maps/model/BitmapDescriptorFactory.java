/*
 * Each method fills in one image source and leaves the others null or 0; nothing is read or
 * checked here.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the AMap SDK's image factory (the SDK is not rebuilt here).
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(null, resId, null, null);
    }

    public static BitmapDescriptor fromAsset(String assetName) {
        return new BitmapDescriptor(null, 0, assetName, null);
    }

    public static BitmapDescriptor fromPath(String path) {
        return new BitmapDescriptor(null, 0, null, path);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap, 0, null, null);
    }
}
