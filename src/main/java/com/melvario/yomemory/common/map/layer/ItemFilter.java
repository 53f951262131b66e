/*
 * Decides which layer items a map shows, and tells callers through a dirty flag when that decision
 * may have changed since they last asked. A single read-write lock, visible to subclasses, guards
 * the flag and each subclass's map. ScaleFilter is driven by map positions: accept(position)
 * recomputes scale and bound and invalidates its cache, and accepts(item) then tests items against
 * that bound and records each answer. SelectionFilter keeps explicit per-item accept or reject
 * choices, with a default for items it has no entry for. Consumers poll consumeDirty to learn
 * whether to re-filter.
 */
package com.melvario.yomemory.common.map.layer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.map.ClusterFilter;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.TimedMapPosition;

import org.melvario.geom.Bound3D;
import org.melvario.geom.Range3D;
import org.melvario.location.GeoMath;
import org.melvario.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class ItemFilter {

    /**
     * Package-private so subclasses take the same lock around their own maps; the write lock is
     * also taken around the dirty flag.
     */
    final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Starts true so the first consumeDirty call reports a change and forces an initial filter
     * pass.
     */
    private boolean dirty = true;

    public abstract boolean accepts(@NonNull LayerItem item);

    /**
     * Reads and clears the flag under one write lock, so of two concurrent callers only one sees
     * true for the same change.
     */
    public boolean consumeDirty() {
        lock.writeLock().lock();
        try {
            final boolean res = dirty;
            dirty = false;
            return res;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Subclasses call this while already holding the write lock; ReentrantReadWriteLock lets the
     * same thread take the write lock again, so this does not deadlock.
     */
    void markDirty() {
        lock.writeLock().lock();
        try {
            dirty = true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public static class ScaleFilter extends ItemFilter implements ClusterFilter {
        final float minScale;
        final float maxScale;
        /**
         * Answer of every accepts call since the last view change, including rejections; cleared
         * whenever accept(position) returns true and read by getAccepted.
         */
        private Map<LayerItem, Boolean> cache = new HashMap<LayerItem, Boolean>();
        /**
         * False at first, so accepts rejects everything until accept(position) has seen a scale
         * inside the allowed range.
         */
        private boolean enabled;
        @NonNull
        MapBound lastCenter = MapBound.NULL;
        double scale = 100;

        public ScaleFilter(final float minScale, final float maxScale) {
            // Clamps the range: a negative minimum becomes 0 and a maximum below the minimum is
            // raised to it, so (-5, -2) becomes 0..0.
            this.minScale = minScale < 0 ? 0 : minScale;
            this.maxScale = maxScale < this.minScale ? this.minScale : maxScale;
        }

        public ScaleFilter() {
            // Accepts any scale from 0 upward, so only the position's bound limits which items
            // pass.
            this(0, Float.MAX_VALUE);
        }

        @Override
        public boolean accepts(@NonNull final LayerItem item) {
            // Write lock rather than read lock because every call also writes to the cache.
            lock.writeLock().lock();
            try {
                if (!enabled) {
                    return false;
                }
                boolean accept = false;
                // Text and marker items are tested by their single position against the last
                // bound.
                if (TextItem.class.isInstance(item)) {
                    final TextItem textItem = (TextItem) item;
                    accept = Bound3D.containsRange(this.lastCenter, textItem.getPosition());
                } else if (MarkerLayerItem.class.isInstance(item)) {
                    final MarkerLayerItem markerLayerItem = (MarkerLayerItem) item;
                    accept = Bound3D.containsRange(this.lastCenter, markerLayerItem.getPosition());
                } else if (StyledLayerItem.class.isInstance(item)) {
                    final StyledLayerItem t = (StyledLayerItem) item;
                    final int size = t.size();
                    if (size >= 2) {
                        accept = Bound3D.containsXY(this.lastCenter,
                                t.getLongitude(0), t.getLatitude(0));
                        if (!accept) {
                            accept = Bound3D.containsXY(this.lastCenter,
                                    t.getLongitude(size - 1), t.getLatitude(size - 1));
                        }
                        if (!accept) {
                            accept = Bound3D.containsXY(this.lastCenter,
                                    t.getLongitude(size / 2), t.getLatitude(size / 2));
                        }
                    }
                }
                cache.put(item, accept);
                return accept;
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * Returns true when filter results may differ from before, either because scale entered or
         * left the range or because the bound moved, and false when neither happened.
         */
        @Override
        public boolean accept(@NonNull final TimedMapPosition position) {
            lock.writeLock().lock();
            try {
                final MapBound bounds = position.getBound();
                final Range3D<Double> me = GeoMath.interpolate(bounds);
                // Scale is the larger end of the range interpolated from the bound, floored at 0.
                this.scale = Math.max(me.getMin(), me.getMax());
                if (this.scale < 0) {
                    this.scale = 0;
                }
                // The range check is inclusive at both ends; with min 0, max 10 and scale 12 while
                // enabled, stateChanged is true and enabled becomes false.
                final boolean stateChanged = enabled != (scale >= minScale && scale <= maxScale);
                if (stateChanged) {
                    markDirty();
                    cache.clear();
                    enabled = scale >= minScale && scale <= maxScale;
                    this.lastCenter = bounds;
                    return true;
                } else {
                    // Same enable state and an equal bound means nothing to redo, so the cache and
                    // dirty flag are left alone.
                    if (lastCenter.equals(position.getBound())) {
                        return false;
                    } else {
                        markDirty();
                        cache.clear();
                        this.lastCenter = bounds;
                        return true;
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * Lists only items that went through accepts since the last view change and passed; order
         * follows HashMap iteration, not the order items were tested.
         */
        @NonNull
        public List<LayerItem> getAccepted() {
            final List<LayerItem> accepted = new ArrayList<LayerItem>();
            for (final Map.Entry<LayerItem, Boolean> entry : cache.entrySet()) {
                if (entry.getValue()) {
                    accepted.add(entry.getKey());
                }
            }
            return accepted;
        }
    }

    /**
     * Per-item override filter: items put in the map get that answer, all others get
     * defaultAccept.
     */
    public static class SelectionFilter extends ItemFilter {
        private final boolean defaultAccept;
        /**
         * Keyed by the items' equals and hashCode; setting an item again overwrites its earlier
         * answer.
         */
        private Map<LayerItem, Boolean> items = new HashMap<LayerItem, Boolean>();

        public SelectionFilter(final boolean defaultAccept) {
            this.defaultAccept = defaultAccept;
        }

        /**
         * Without an argument nothing is accepted unless explicitly set.
         */
        public SelectionFilter() {
            defaultAccept = false;
        }

        @Override
        public boolean accepts(@NonNull final LayerItem item) {
            // Read lock so many accepts calls can run together; writers wait until they finish.
            lock.readLock().lock();
            try {
                final Boolean r = items.get(item);
                if (r != null) {
                    return r;
                }
                return defaultAccept;
            } finally {
                lock.readLock().unlock();
            }
        }

        public void setAcceptedItems(final boolean accept,
                                     @Nullable final List<? extends LayerItem> updatedItems) {
            lock.writeLock().lock();
            try {
                // Marked dirty before the empty check, so a null or empty list still signals a
                // change.
                markDirty();
                if (CollectionUtils.isEmpty(updatedItems)) {
                    return;
                }
                for (final LayerItem item : updatedItems) {
                    items.put(item, accept);
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        public void setAccepted(final boolean accept, @NonNull final LayerItem item) {
            lock.writeLock().lock();
            try {
                items.put(item, accept);
                markDirty();
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * Drops every override, so all items fall back to defaultAccept.
         */
        public void clear() {
            lock.writeLock().lock();
            try {
                items.clear();
                markDirty();
            } finally {
                lock.writeLock().unlock();
            }
        }
    }
}
