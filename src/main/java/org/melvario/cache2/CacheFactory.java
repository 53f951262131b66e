/*
 * Process-wide registry of named caches, each pairing an in-memory layer with a disk layer
 * according to its policy. The sized getInstance must create it before anything registers.
 * register adds a cache per config name, and get, put and remove route calls by that name. A
 * listener writes memory entries to disk when memory needs space and drops expired ones from disk.
 * freeSpace trims every cache on a background thread guarded by a cleaning flag.
 */
package org.melvario.cache2;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.util.LogUtil;

public class CacheFactory {

  private static CacheFactory instance;

  @NonNull private static final ReadWriteLock globalLock = new ReentrantReadWriteLock();
  @NonNull final String name;
  @Nullable final String subDir;
  private final int cacheSize;
  private final ReadWriteLock freeSpaceLock = new ReentrantReadWriteLock();
  @Nullable private BaseCache.CacheListener listener = new SpaceListener();
  private Map<String, TypedCache> caches = Collections.synchronizedMap(new HashMap<String, TypedCache>());
  private volatile boolean cleaning;
  private volatile boolean closed;

  private CacheFactory(int cacheSize, @NonNull String name, @Nullable String subDir) {
    this.cacheSize = cacheSize;
    this.name = name;
    this.subDir = subDir;
  }

  @NonNull
  public synchronized static CacheFactory getInstance(int cacheSize, @NonNull String name, @Nullable String subDir) {
    if (instance == null) {
      instance = new CacheFactory(cacheSize, name, subDir);
    }
    return instance;
  }

  @NonNull
  public static CacheFactory getInstance() {
    return instance;
  }

  public <K, V> void register(@NonNull CacheConfig<K, V> config) {
    globalLock.writeLock().lock();
    try {
      // Registering an equal config again does nothing; the same name with any other settings
      // throws IllegalStateException.
      TypedCache<K, V> cache = caches.get(config.name);
      if (cache != null) {
        if (cache.config.equals(config)) {
          return;
        }
        String err = "cacher was registered and cannot register again with different param";
        LogUtil.error("CacheFactory", err, null);
        throw new IllegalStateException(err);
      }

      caches.put(config.name, new TypedCache<>(config));
    } finally {
      globalLock.writeLock().unlock();
    }
  }

  /**
   * Unknown names throw here, unlike remove, which only logs a warning.
   */
  public <K, V> V get(@NonNull String type, @NonNull K key) {
    TypedCache<K, V> cache = caches.get(type);
    if (cache == null) {
      String err = "target type's cache not registered: " + type;
      LogUtil.error("CacheFactory", err, null);
      throw new IllegalStateException(err);
    }
    return cache.get(key);
  }

  public <K, V> boolean put(@NonNull String type, @NonNull K key, @NonNull V value) {
    TypedCache<K, V> cache = caches.get(type);
    if (cache == null) {
      String err = "target type's cache not registered: " + type;
      LogUtil.error("CacheFactory", err, null);
      throw new IllegalStateException(err);
    }
    return cache.put(key, value);
  }

  public <K> void remove(@NonNull String type, @NonNull K key) {
    TypedCache<K, ?> cache = caches.get(type);
    if (cache == null) {
      LogUtil.warn("CacheFactory", "target type's cache not registered: " + type, null);
      return;
    }
    cache.remove(key);
  }

  public void freeSpace() {
    freeSpaceLock.writeLock().lock();
    try {
      // Allows one cleaning run at a time: a request made while a run is pending, or after close,
      // returns at once.
      if (cleaning || closed) {
        return;
      }
      cleaning = true;
    } finally {
      freeSpaceLock.writeLock().unlock();
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        freeSpaceLock.writeLock().lock();
        try {
          // Holds the write lock for the whole pass, so clear waits for it, and stops early once
          // closed is set.
          for (TypedCache<?, ?> cache : caches.values()) {
            if (closed) {
              return;
            }
            try {
              cache.clearAll();
            } catch (Exception e) {
              // ignored
            }
          }
        } finally {
          // Reset in finally so a later freeSpace can start even when the pass ends early.
          cleaning = false;
          freeSpaceLock.writeLock().unlock();
        }
      }
    }, "CacheFactory.freeSpace()").start();
  }

  public void clear(@NonNull String type) {
    TypedCache<?, ?> cache = caches.get(type);
    if (cache == null) {
      return;
    }
    // Taken so a clear does not overlap a background cleaning pass.
    freeSpaceLock.writeLock().lock();
    try {
      cache.trim();
    } finally {
      freeSpaceLock.writeLock().unlock();
    }
  }

  private class SpaceListener implements BaseCache.CacheListener {

    @Override
    public void onEvent(@NonNull BaseCache.CacheEvent event, @NonNull CacheKey cacheKey, @NonNull Object value, @Nullable Object extra) {
      TypedCache cache = caches.get(cacheKey.getType());
      if (cache == null) {
        return;
      }
      // Expired entries are also deleted from disk; entries pushed out for space are written to
      // disk when the disk layer reports a priority.
      if (BaseCache.CacheEvent.EXPIRED == event) {
        cache.disk.remove(cacheKey.getKey());
      } else if (BaseCache.CacheEvent.SPACE == event && cache.disk.getPriority() != null) {
        cache.disk.put(cacheKey.getKey(), value);
      }
    }
  }

  private class TypedCache<K, V> {

    @NonNull final CacheConfig config;
    @NonNull final MemoryCache<K, V> memory;
    @NonNull final DiskCache<K, V> disk;

    TypedCache(@NonNull CacheConfig<K, V> config) {
      this.config = config;
      memory = MemoryCache.open(config, listener);
      disk = DiskCache.open(config, cacheSize, name, subDir);
    }

    V get(@NonNull K key) {
      V value = null;
      // Memory is consulted first when the policy has a memory level; a disk hit is copied into
      // memory for next time.
      if (config.getStrategy().getLevel(CachePolicy.StoreLocation.MEMORY) != null) {
        value = memory.get(key);
        if (value != null) {
          return value;
        }
      }

      if (config.getStrategy().getLevel(CachePolicy.StoreLocation.DISK) != null) {
        value = disk.get(key);
        if (value != null) {
          memory.put(key, value);
        }
      }

      return value;
    }

    boolean put(@NonNull K key, @NonNull V value) {
      CachePolicy.StorePriority memoryPriority = config.getStrategy().getLevel(CachePolicy.StoreLocation.MEMORY);
      if (memoryPriority != null && !memory.put(key, value)) {
        return false;
      }

      // When the disk write fails, the memory copy is removed so the two layers do not disagree
      // about the entry.
      if (config.getStrategy().getLevel(CachePolicy.StoreLocation.DISK) != null && !disk.put(key, value)) {
        if (memoryPriority != null) {
          memory.remove(key);
        }
        return false;
      }

      return true;
    }

    void remove(@NonNull K key) {
      memory.remove(key);
      disk.remove(key);
    }

    /**
     * Used by freeSpace; trims memory and flushes disk while ignoring failures, whereas trim below
     * empties both layers.
     */
    void clearAll() {
      try {
        memory.trim();
        disk.flush();
      } catch (Exception e) {
        // ignored
      }
    }

    void trim() {
      try {
        memory.clear();
        disk.clear();
      } catch (Exception e) {
        // ignored
      }
    }
  }
}
