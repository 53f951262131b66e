package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Baidu map SDK's image factory (the SDK is not rebuilt here): it reads the image
 * from a resource, an asset, a file or a bitmap, with the context given to SDKInitializer.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resId) {
        final Context context = SDKInitializer.getContext();
        return new BitmapDescriptor(context == null ? null
                : BitmapFactory.decodeResource(context.getResources(), resId));
    }

    public static BitmapDescriptor fromAsset(String path) {
        final Context context = SDKInitializer.getContext();
        if (context == null) {
            return new BitmapDescriptor(null);
        }
        try (InputStream in = context.getAssets().open(path)) {
            return new BitmapDescriptor(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            return new BitmapDescriptor(null);
        }
    }

    public static BitmapDescriptor fromPath(String path) {
        return new BitmapDescriptor(BitmapFactory.decodeFile(path));
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
