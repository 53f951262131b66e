/*
 * Records, for each storage location (memory, disk), the priority an object is kept at, and offers
 * four preset policies built from one Builder. A location that is absent from the map means the
 * object is not cached there. Two policies are equal when their location-to-priority maps are
 * equal.
 */
package org.melvario.cache2;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述对象缓存的策略
 */
@SuppressWarnings("WeakerAccess")
public class CachePolicy {
    /**
     * 保存的优先级
     */
    public enum StorePriority {
        //临时缓存
        TEMP,
        //稳定缓存
        STABLE
    }

    /**
     * 缓存的位置
     */
    public enum StoreLocation {
        MEMORY,
        DISK
    }

    //以下是几种预设场景
    public static final CachePolicy memoryTemp;
    public static final CachePolicy memoryStable;
    public static final CachePolicy memoryDiskTemp;
    public static final CachePolicy memoryDiskStable;

    static {
        // One builder is reused. memoryTemp gets {MEMORY=TEMP} and memoryStable gets
        // {MEMORY=STABLE}. Each later call then overwrites or adds levels, so memoryDiskStable
        // ends as {MEMORY=STABLE, DISK=STABLE}. Policies built earlier are unaffected because the
        // constructor copies the map.
        Builder builder = new Builder();
        memoryTemp = builder.setLevel(StoreLocation.MEMORY, StorePriority.TEMP).build();
        memoryStable = builder.setLevel(StoreLocation.MEMORY, StorePriority.STABLE).build();
        memoryDiskTemp = builder
                .setLevel(StoreLocation.MEMORY, StorePriority.TEMP)
                .setLevel(StoreLocation.DISK, StorePriority.TEMP)
                .build();
        memoryDiskStable = builder
                .setLevel(StoreLocation.MEMORY, StorePriority.STABLE)
                .setLevel(StoreLocation.DISK, StorePriority.STABLE)
                .build();
    }

    @NonNull
    private final Map<StoreLocation, StorePriority> levels = new HashMap<>();

    private CachePolicy(@NonNull Map<StoreLocation, StorePriority> levels) {
        // Copying keeps each policy independent of later setLevel calls on the builder that made
        // it.
        this.levels.putAll(levels);
    }

    public StorePriority getLevel(@NonNull StoreLocation location) {
        // Returns null when the location was never set. The caches' get, put and remove return
        // early on that null, so nothing is stored at that location.
        return levels.get(location);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CachePolicy that = (CachePolicy) o;

        return levels.equals(that.levels);

    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    public static class Builder {
        private final Map<StoreLocation, StorePriority> levels = new HashMap<>();

        public Builder setLevel(@NonNull StoreLocation location, @NonNull StorePriority level) {
            this.levels.put(location, level);
            return this;
        }

        @NonNull
        public CachePolicy build() {
            return new CachePolicy(levels);
        }
    }
}
