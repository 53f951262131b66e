/*
 * Common base for the memory and disk object caches. It holds the cache's CacheConfig and an
 * optional listener for CacheEvent notifications; the disk cache is built with no listener. Two
 * caches are equal when they are the same subclass, have equal configs and report equal priorities
 * for their own storage location.
 */
package org.melvario.cache2;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class BaseCache<K, V> {
    public interface CacheListener {
        void onEvent(@NonNull CacheEvent event, @NonNull CacheKey<?> key, @NonNull Object old, @Nullable Object cur);
    }

    public enum CacheEvent {
        SPACE,
        REMOVE,
        PUT,
        EXPIRED
    }

    @NonNull
    final CacheConfig cacheType;
    @Nullable
    CacheListener listener;

    BaseCache(@NonNull CacheConfig cacheType, @Nullable CacheListener listener) {
        this.cacheType = cacheType;
        this.listener = listener;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass keeps a MemoryCache and a DiskCache apart even when their config and
        // priority match.
        if (o == null || getClass() != o.getClass()) return false;

        final BaseCache<?, ?> that = (BaseCache<?, ?>) o;

        final CachePolicy.StorePriority priority = getPriority();
        return cacheType.equals(that.cacheType)
                && (priority == null ? that.getPriority() == null : priority.equals(that.getPriority()));

    }

    @Override
    public final int hashCode() {
        CachePolicy.StorePriority priority = getPriority();
        // A null priority, meaning the location is not configured, hashes as 37; this keeps
        // hashCode consistent with the null handling in equals.
        int result = priority == null ? 37 : priority.hashCode();
        result = 31 * result + cacheType.hashCode();
        return result;
    }

    protected abstract String getTag();

    protected abstract CachePolicy.StorePriority getPriority();

}
