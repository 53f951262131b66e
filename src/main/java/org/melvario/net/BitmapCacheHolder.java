/*
 * Singleton cache that adapts Volley's ImageLoader.ImageCache to a named cache2 cache for network
 * images. The constructor runs once during static initialization and registers a memory-plus-disk
 * config under the image cache name. getBitmap and putBitmap then forward through the inner
 * BitmapCache to CacheFactory under that same name. Because INSTANCE is created eagerly, any call
 * to getInstance registers the cache before the first lookup.
 */
package org.melvario.net;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.toolbox.ImageLoader;

import org.melvario.cache2.CacheCodec;
import org.melvario.cache2.CacheConfig;
import org.melvario.cache2.CacheFactory;
import org.melvario.cache2.CachePolicy;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BitmapCacheHolder {
    private static final BitmapCacheHolder INSTANCE;
    private static final String CACHE_NAME;
    private static final ReadWriteLock lock;

    static {
        lock=new ReentrantReadWriteLock();
        INSTANCE = new BitmapCacheHolder();
        CACHE_NAME = "net.image." + CacheMode.LONG.name();
    }

    private final BitmapCache cache;

    private BitmapCacheHolder() {
        cache = new BitmapCache();

        // CACHE_NAME is not yet set while INSTANCE is being created
        CacheConfig config = new CacheConfig("net.image." + CacheMode.LONG.name(), Bitmap.class, CachePolicy.memoryDiskTemp,
                new CacheCodec.BitmapCodec<Bitmap>(), true, 15 * 1000L * 60 * 60 * 24);
        CacheFactory.getInstance().register(config);
    }

    public static BitmapCacheHolder getInstance() {
        return INSTANCE;
    }

    @Nullable
    public Bitmap getBitmap(@NonNull String requestUrl) {
        return this.cache.getBitmap(requestUrl);
    }

    public void putBitmap(@NonNull String requestUrl, @NonNull Bitmap bitmap) {
        this.cache.putBitmap(requestUrl, bitmap);
    }

    private class BitmapCache implements ImageLoader.ImageCache {

        @Override
        public Bitmap getBitmap(String key) {
            // CACHE_NAME is read at call time, after static initialization has finished, so here
            // it holds the same name the constructor registered.
            return (Bitmap) CacheFactory.getInstance().get(CACHE_NAME, key);
        }

        @Override
        public void putBitmap(String key, Bitmap bitmap) {
            CacheFactory.getInstance().put(CACHE_NAME, key, bitmap);
        }

    }

}
