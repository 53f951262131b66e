/*
 * Hands out one bitmap cache per type name, each backed by a named slot in the shared
 * CacheFactory. Each slot's memory and disk behaviour come from a CachePolicy. Reads go to the
 * factory on the calling thread, while writes are queued asynchronously.
 */
package org.melvario.cache2;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.melvario.model.TypeDescriptor;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.ThreadMode2;

public class BitmapCache {

  private static final Map<String, BitmapCache> instances = new HashMap<>();

  private final CacheConfig<String, Bitmap> config;

  private BitmapCache(@NonNull CacheConfig<String, Bitmap> cacheConfig) {
    config = cacheConfig;
  }

  /**
   * The first call for a code registers a copy of the policy's config renamed to that code; later
   * calls return the same instance and ignore the policy passed.
   */
  public synchronized static BitmapCache getCache(@NonNull CachePolicy policy, @NonNull TypeDescriptor type) {
    String typeName = type.getCode();
    BitmapCache cache = instances.get(typeName);
    if (cache == null) {
      CacheConfig<String, Bitmap> cacheConfig = policy.config.withName(typeName);
      CacheFactory.getInstance().register(cacheConfig);
      cache = new BitmapCache(cacheConfig);
      instances.put(typeName, cache);
    }

    return cache;
  }

  public synchronized static BitmapCache getCache(@NonNull CachePolicy policy, @NonNull String typeName) {
    BitmapCache cache = instances.get(typeName);
    if (cache == null) {
      CacheConfig<String, Bitmap> cacheConfig = policy.config.withName(typeName);
      CacheFactory.getInstance().register(cacheConfig);
      cache = new BitmapCache(cacheConfig);
      instances.put(typeName, cache);
    }

    return cache;
  }

  /**
   * The write runs later on a background thread, so an immediate get may still miss.
   */
  public void put(@NonNull final String resourceKey, @NonNull final Bitmap bitmap) {
    UiUtil.runOnThread("BitmapCache.put", ThreadMode2.ASYNC, new Runnable() {
      @Override
      public void run() {
        CacheFactory.getInstance().put(config.getName(), resourceKey, bitmap);
      }
    });
  }

  @Nullable
  public Bitmap get(@Nullable String resourceKey) {
    if (ObjectUtils.isEmpty(resourceKey)) {
      return null;
    }
    return CacheFactory.getInstance().get(config.getName(), resourceKey);
  }

  public void remove(@Nullable String resourceKey) {
    if (ObjectUtils.isEmpty(resourceKey)) {
      return;
    }

    CacheFactory.getInstance().remove(config.getName(), resourceKey);
  }

  /**
   * Empties this type's memory and disk layers through the factory's clear.
   */
  public void clear() {
    CacheFactory.getInstance().clear(config.getName());
  }

  /**
   * Frees space across every cache in the factory, not only this one.
   */
  public void freeSpace() {
    CacheFactory.getInstance().freeSpace();
  }

  public enum CachePolicy {

    /**
     * PAGE entries expire after 60*60*1000 = 3,600,000 ms, one hour; the other policies pass -1,
     * and only FOREVER is persistent.
     */
    PAGE(new CacheConfig<>("PAGE", Bitmap.class, org.melvario.cache2.CachePolicy.memoryTemp, new CacheCodec.BitmapCodec<String>(), false, 60 * 60 * 1000)),
    ACTIVE(new CacheConfig<>("ACTIVE", Bitmap.class, org.melvario.cache2.CachePolicy.memoryStable, new CacheCodec.BitmapCodec<String>(), false, -1)),
    NORMAL(new CacheConfig<>("NORMAL", Bitmap.class, org.melvario.cache2.CachePolicy.memoryDiskTemp, new CacheCodec.BitmapCodec<String>(), false, -1)),
    FOREVER(new CacheConfig<>("FOREVER", Bitmap.class, org.melvario.cache2.CachePolicy.memoryDiskStable, new CacheCodec.BitmapCodec<String>(), true, -1));

    private final CacheConfig<String, Bitmap> config;

    CachePolicy(@NonNull CacheConfig<String, Bitmap> config) {
      this.config = config;
    }
  }

}
