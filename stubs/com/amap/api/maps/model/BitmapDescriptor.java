package com.amap.api.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the AMap SDK's marker image (the SDK is not rebuilt here): where the image comes
 * from, a bitmap, a resource id, an asset name or a file path, read only when it is drawn.
 */
public final class BitmapDescriptor {

    public final Bitmap bitmap;
    public final int resourceId;
    public final String assetName;
    public final String path;

    BitmapDescriptor(Bitmap bitmap, int resourceId, String assetName, String path) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.assetName = assetName;
        this.path = path;
    }
}
