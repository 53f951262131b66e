/*
 * Loads a picture named by a URL string into a Bitmap, downsampling large images and caching the
 * result per URL in a shared page-level bitmap cache. loadBitmap reads the source twice: first for
 * the dimensions only, then to decode with the chosen sample size.
 */
package com.melvario.yomemory.common.ui.picture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.addon.ObjectType;

import java.io.IOException;
import java.io.InputStream;

import org.melvario.cache.StreamSource;
import org.melvario.cache2.BitmapCache;
import org.melvario.util.ObjectUtils;

public class PictureLoader {
    public static Bitmap loadBitmap(@NonNull String url) {
        Bitmap b = getCache().get(url);
        if (b != null) {
            return b;
        }
        try {
            StreamSource source = StreamSource.fromUri(YomApp.getApp(), url);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = source.openStream();
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            // not large, do not scale down
            int standard = YomApp.getApp().getResources().getDimensionPixelSize(R.dimen.photo_size);
            // If bounds decoding fails, BitmapFactory leaves both sizes at -1, which also takes
            // this full-size branch.
            if (standard >= Math.min(options.outHeight, options.outWidth)) {
                options.inJustDecodeBounds = false;
            } else {
                int scale = 1;
                // Doubles the sample size while halving once more would keep both sides at or
                // above the standard. With a standard of 300 and a 2000x1500 image, scale goes 1,
                // 2, 4 and stops because 2000/4/2 is 250, giving about 500x375.
                while ((options.outWidth / scale / 2 >= standard) && (options.outHeight / scale / 2 >= standard)) {
                    scale *= 2;
                }
                options.inSampleSize = scale;
                options.inJustDecodeBounds = false;
            }
            in = source.openStream();
            try {
                b = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            getCache().put(url, b);
            return b;
        } catch (IOException e) {
            return null;
        }
    }

    private static BitmapCache getCache() {
        return BitmapCache.getCache(BitmapCache.CachePolicy.PAGE, ObjectType.FILE);
    }

    /**
     * Reads only the cache; unlike loadRequest it opens no stream.
     */
    public Bitmap getCachedBitmap(@NonNull PictureRequest request) {
        return getCache().get(request.getUrl());
    }

    public Bitmap loadRequest(@NonNull PictureRequest request) {
        final String str = request.getUrl();
        if (ObjectUtils.isEmpty((CharSequence) str)) {
            return null;
        }
        return loadBitmap(str);
    }
}
