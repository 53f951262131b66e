/*
 * Keeps decoded objects in process memory, in one of two stores shared by every MemoryCache
 * instance. TEMP priority uses an LRU store that is trimmed when it passes 60% full. STABLE
 * priority uses a fixed-budget map that rejects puts beyond its budget. Entries are keyed by a
 * CacheKey built from the config name and the caller's key. The LRU removal hook uses that name to
 * find the owning instance and notify its listener. Expiry is checked lazily on get against the
 * entry's creation time.
 */
package org.melvario.cache2;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.LruCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.melvario.util.LogUtil;
import org.melvario.util.SizeFormatter;
import org.melvario.g.time.TimeUtil;

/**
 * 内存对象缓存
 */
public class MemoryCache<K, V> extends BaseCache<K, V> {

    // multi cache
    private static final Map<String, MemoryCache> instances = Collections.synchronizedMap(new HashMap<String, MemoryCache>());

    /**
     * Common read and remove view, so readEntry can handle both stores alike.
     */
    interface EntryStore<K> {
        @Nullable
        CacheEntry get(@NonNull K key);

        @Nullable
        CacheEntry remove(@NonNull K key);
    }

    // single cache
    private static LruMemoryStore lruStore;

    // stable cache
    private static final StableMemoryStore stableStore;

    static {
        //稳定内存缓存的最大大小为最大内存的1/8
        final long stableSize = Runtime.getRuntime().maxMemory() / 8;
        // Both stores get the same budget, one eighth of maxMemory, measured in the units
        // codec.sizeOf returns. For example, 256 MiB of max memory gives 33,554,432.
        stableStore = new StableMemoryStore(stableSize);

        // LruCache takes an int budget, so a value above Integer.MAX_VALUE (max memory above 16
        // GiB) is clamped.
        if (stableSize > Integer.MAX_VALUE) {
            //当用于内存缓存值为超出int最大值时,用最大的int值表示
            lruStore = new LruMemoryStore(Integer.MAX_VALUE);
        } else {
            lruStore = new LruMemoryStore((int) stableSize);
        }
    }

    private MemoryCache(@NonNull CacheConfig<K, V> cacheType, @Nullable CacheListener listener) {
        super(cacheType, listener);
    }

    /**
     * Returns the instance registered for the config name. Reopening with an equal config returns
     * it and keeps the first listener; a config that is not equal throws IllegalArgumentException.
     */
    @NonNull
    public static <K, V> MemoryCache<K, V> open(@NonNull CacheConfig<K, V> cacheType, @Nullable CacheListener listener) {
        synchronized (instances) {
            MemoryCache cache = instances.get(cacheType.name);
            if (cache == null) {
                cache = new MemoryCache<>(cacheType, listener);
                instances.put(cacheType.name, cache);
            } else if (!cache.cacheType.equals(cacheType)) {
                // @formatter:off
                final String err = "target type's cache is exists, and cannot re-open with different param, type: " + cacheType.name;
                // @formatter:on
                LogUtil.error("MemoryCacher", err, null);
                throw new IllegalArgumentException(err);
            }
            return cache;
        }
    }

    @Override
    protected CachePolicy.StorePriority getPriority() {
        return cacheType.getStrategy().getLevel(CachePolicy.StoreLocation.MEMORY);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public V get(@NonNull K key) {
        CachePolicy.StorePriority priority = this.getPriority();
        if (priority == null) return null;

        CacheKey<K> cacheKey = new CacheKey<>(cacheType.getName(), key);

        if (CachePolicy.StorePriority.TEMP == priority) {
            return readEntry(cacheKey, lruStore);
        } else if (CachePolicy.StorePriority.STABLE == priority) {
            return readEntry(cacheKey, stableStore);
        } else {
            LogUtil.debug(getTag(), "Unknown store priority: " + priority, null);
            return null;
        }
    }

    /**
     * Negative expireMillis never expires, and zero returns the value once and removes it. A
     * positive value keeps the entry while now < createTime + expireMillis: created at 1000 with
     * 500, it hits up to 1499 and expires at 1500. Removing from the LRU store also fires
     * entryRemoved, so a listener can see REMOVE too. The EXPIRED event runs on a new thread and
     * may arrive after that REMOVE.
     */
    private V readEntry(@NonNull final CacheKey<K> key, @NonNull EntryStore store) {
        CacheEntry entry = store.get(key);
        if (entry == null) return null;
        Object data = entry.data;

        long expireMillis = cacheType.getExpireMillis();
        if (expireMillis < 0) {
            //永不过期
            return (V) data;
        } else if (expireMillis == 0) {
            //获取时立刻销毁
            store.remove(key);
            return (V) data;
        } else if (TimeUtil.now() < entry.createTime + cacheType.getExpireMillis()) {
            //在有效期内
            return (V) data;
        } else {
            if (listener != null) {
                final Object old = data;
                new Thread(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        //noinspection unchecked
                        listener.onEvent(CacheEvent.EXPIRED, key, old, null);
                    }
                }).start();
                //过期后,删除缓存,并通知
                store.remove(key);
            }
            return null;
        }
    }

    /**
     * The entry is sized with codec.sizeOf and its createTime is stamped now, so replacing a value
     * restarts its expiry window.
     */
    @SuppressWarnings("unchecked")
    public boolean put(@NonNull K key, @NonNull V value) {
        CachePolicy.StorePriority priority = this.getPriority();
        if (priority == null) return false;

        CacheEntry entry = new CacheEntry(value, cacheType.codec.sizeOf(key, value));
        CacheKey<K> cacheKey = new CacheKey<>(cacheType.getName(), key);

        final String desc = String.format("total: %1$s/%2$s, object: %3$s, key: %4$s",
                SizeFormatter.formatSize(lruStore.size(), 1),
                SizeFormatter.formatSize(lruStore.maxSize(), 0),
                SizeFormatter.formatSize(entry.size, 1),
                cacheKey.getType() + "=" + cacheKey.getKey());

        switch (priority) {
            case TEMP:
                return putMemory(cacheKey, entry);
            case STABLE:
                return putStable(cacheKey, entry);
            default:
                LogUtil.debug(getTag(), "Unknown store priority: " + priority, null);
                return false;
        }
    }

    /**
     * Trims after any put that leaves the shared LRU store over 60% full, e.g. 61 of 100 units.
     * The trim affects the entries of every cache, not only this one. Always returns true.
     */
    @SuppressWarnings("unchecked")
    private boolean putMemory(@NonNull CacheKey<K> key, @NonNull CacheEntry entry) {
        lruStore.put(key, entry);
        if ((double) lruStore.size() / lruStore.maxSize() > 0.6) {
            trim();
        }
        return true;
    }

    /**
     * A put that would exceed the stable budget throws IllegalStateException inside putEntry and
     * is reported as false; any previous entry stays in place.
     */
    @SuppressWarnings("unchecked")
    private boolean putStable(@NonNull CacheKey<K> key, @NonNull CacheEntry entry) {
        try {
            stableStore.putEntry(key, entry);
            return true;
        } catch (IllegalStateException e) {
            //buffer is full
            return false;
        }
    }

    public void remove(@NonNull K key) {
        CachePolicy.StorePriority priority = this.getPriority();
        if (priority == null) return;

        CacheKey<K> cacheKey = new CacheKey<>(cacheType.getName(), key);

        switch (priority) {
            case TEMP:
                removeMemory(cacheKey);
                break;
            case STABLE:
                removeStable(cacheKey);
                break;
            default:
                LogUtil.debug(getTag(), "Unknown store priority: " + priority, null);
        }
    }

    /**
     * Above JELLY_BEAN_MR1, the LRU store shrinks to a quarter of its current size, e.g. 61 down
     * to 15 (61 >> 2); otherwise every entry is evicted. Evictions can reach listeners as SPACE
     * events through entryRemoved. Exceptions are swallowed.
     */
    public void trim() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                lruStore.trimToSize(lruStore.size() >> 2);
            } else {
                lruStore.evictAll();
            }
        } catch (Exception ignore) {
            //*******【【【临时内存缓存忽略异常】】】*******
        }
    }

    /**
     * Removes only entries whose key type is this config's name, from the store the priority
     * selects. Both loops iterate over a copy of the keys, so removing entries does not disturb
     * the iteration.
     */
    public void clear() {
        CachePolicy.StorePriority priority = this.getPriority();
        if (priority == null) return;
        try {
            if (CachePolicy.StorePriority.TEMP == priority) {
                for (CacheKey key : lruStore.snapshot().keySet()) {
                    if (cacheType.getName().equals(key.getType())) lruStore.remove(key);
                }
            } else if (CachePolicy.StorePriority.STABLE == priority) {
                for (CacheKey key : new ArrayList<CacheKey>(stableStore.entries.keySet())) {
                    if (cacheType.getName().equals(key.getType())) stableStore.removeEntry(key);
                }
            }
        } catch (Exception ignore) {
            //*******【【【临时内存缓存忽略异常】】】*******
        }
    }

    @SuppressWarnings("unchecked")
    private void removeMemory(@NonNull CacheKey<K> key) {
        lruStore.remove(key);
    }

    @SuppressWarnings("unchecked")
    private void removeStable(@NonNull CacheKey<K> key) {
        stableStore.removeEntry(key);
    }

    @Override
    protected String getTag() {
        return "MemoryCacher";
    }

    /**
     * size is the codec's measure, and both stores charge it against their budgets; createTime
     * drives expiry in readEntry.
     */
    private static class CacheEntry implements Serializable {
        @NonNull
        final Object data;
        final int size;
        final long createTime;

        public CacheEntry(@NonNull Object data, int size) {
            this.data = data;
            this.size = size;
            this.createTime = TimeUtil.now();
        }
    }

    private static class LruMemoryStore extends LruCache<CacheKey, CacheEntry> implements EntryStore<CacheKey> {
        public LruMemoryStore(int maxSize) {
            super(maxSize);
        }

        /**
         * Charging each entry its codec size makes maxSize a budget in those units rather than a
         * count of entries.
         */
        @Override
        protected int sizeOf(CacheKey key, CacheEntry value) {
            return value.size;
        }

        /**
         * LruCache calls this for evictions, replacements and removals. The owning MemoryCache is
         * found by the key's type. Values that are not of the config's value class are logged and
         * produce no event. Evictions report SPACE, replacements report PUT with the old and new
         * data, and explicit removals report REMOVE.
         */
        @Override
        protected void entryRemoved(boolean evicted, @NonNull CacheKey key, @NonNull CacheEntry oldValue, @Nullable CacheEntry newValue) {
            @SuppressWarnings("unchecked") MemoryCache<?, Object> cache = instances.get(key.getType());
            if (!cache.cacheType.getValueClass().isInstance(oldValue.data)) {
                // @formatter:off
                final String err = String.format("memory cache class not equals value class: cache = %1$s, value = %2$s", cache.cacheType.getValueClass().getSimpleName(), oldValue.data.getClass().getSimpleName());
                // @formatter:on
                LogUtil.error("MemoryCacher", err, null);
                return;
            }

            if (cache.listener == null) {
                return;
            }

            if (evicted) {
                //空间不足
                cache.listener.onEvent(CacheEvent.SPACE, key, oldValue.data, newValue);
            } else {
                if (newValue != null) {
                    //替换
                    cache.listener.onEvent(CacheEvent.PUT, key, oldValue.data, newValue.data);
                } else {
                    //删除
                    cache.listener.onEvent(CacheEvent.REMOVE, key, oldValue.data, null);
                }
            }
        }
    }

    /**
     * Tracks the summed size of its entries in currentSize. putEntry and removeEntry synchronize
     * on the store, so the capacity check and the size update happen together.
     */
    private static class StableMemoryStore implements EntryStore<CacheKey> {

        private final Map<CacheKey, CacheEntry> entries = Collections.synchronizedMap(
                new HashMap<CacheKey, CacheEntry>(0, 0.75f));
        private final long maxSize;
        private volatile long currentSize;

        StableMemoryStore(long maxSize) {
            this.maxSize = maxSize;
        }

        @Nullable
        @Override
        public CacheEntry get(@NonNull CacheKey key) {
            return getEntry(key);
        }

        @Nullable
        @Override
        public CacheEntry remove(@NonNull CacheKey key) {
            return removeEntry(key);
        }


        /**
         * Returns the entry for {@code key} if it exists in the cache. If no such entry exists, {@code
         * null} is returned.
         */
        @Nullable
        public CacheEntry getEntry(@NonNull CacheKey key) {
            return entries.get(key);
        }

        /**
         * Caches {@code entry} for {@code key}. Any previously cached entry for
         * {@code key} is discarded.
         */
        public CacheEntry putEntry(@NonNull CacheKey key, @NonNull CacheEntry entry) {
            // A replacement is charged only the size difference. With maxSize 100 and currentSize
            // 90, replacing a 20-unit entry with a 25-unit one gives 95 and succeeds. Adding a new
            // 15-unit entry would reach 105 and throws.
            synchronized (this) {
                CacheEntry old = entries.get(key);
                long oldSize = old == null ? 0 : old.size;
                if (currentSize + entry.size - oldSize > maxSize) {
                    throw new IllegalStateException("stable cache is full");
                }

                currentSize = currentSize + entry.size - oldSize;
                return entries.put(key, entry);
            }
        }

        /**
         * Discards any cached entry stored for {@code key}.
         */
        @Nullable
        public CacheEntry removeEntry(@NonNull CacheKey key) {
            synchronized (this) {
                // Size is given back only when an entry was actually removed, so removing a
                // missing key leaves currentSize unchanged.
                CacheEntry removed = entries.remove(key);
                if (removed != null) {
                    currentSize -= removed.size;
                }
                return removed;
            }
        }
    }
}
