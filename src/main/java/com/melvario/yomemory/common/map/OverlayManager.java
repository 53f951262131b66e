/*
 * Keeps the overlays shown on the map in two id-keyed tables, one for layer-item overlays and one
 * for cluster-marker overlays, each pairing the source object with the ConfigItem that the factory
 * built for it. Every mutation runs under the write lock, and lookups take the read lock. A
 * ReentrantReadWriteLock lets a thread holding the write lock also take the read lock, so the
 * lookup helpers are safe to call from inside write-locked methods. Each removal path calls
 * reset() on the ConfigItem before dropping its entry. Operations that create overlays bail out
 * once the weakly held host fragment is gone.
 */
package com.melvario.yomemory.common.map;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.LayerItem;
import com.melvario.yomemory.common.map.layer.cluster.ClusterMarker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.location.ProviderLocation;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Pair;
import org.melvario.mvc.Named;
import org.melvario.util.LogUtil;

public class OverlayManager implements Named {
    /**
     * Held weakly so this manager does not keep the fragment reachable; getHost() returns null
     * once it is collected, and creation paths check for that.
     */
    private final WeakReference<MapTangramFragment> hostRef;
    private final MapOverlayFactory<?, ?> provider;
    /**
     * Layer-item overlays keyed by item id (addLayers) or layer id (addOverlay); replaced
     * wholesale by addLayers.
     */
    private Map<String, Pair<LayerItem, ConfigItem>> items = new HashMap<>();
    /**
     * Cluster-marker overlays keyed by the MapLayerItem's layer id; only addMarker, removeMarker
     * and clearAll change it.
     */
    private Map<String, Pair<ClusterMarker, ConfigItem>> markers = new HashMap<>();
    /**
     * Guards both tables; the write lock is always released in a finally block, so a throwing
     * factory call cannot leave it held.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    public OverlayManager(@NonNull MapTangramFragment host, @NonNull MapOverlayFactory<?, ?> provider) {
        this.hostRef = new WeakReference<>(host);
        this.provider = provider;
    }

    public boolean isReady() {
        return provider.isEnabled();
    }

    protected final MapTangramFragment getHost() {
        return hostRef.get();
    }

    /**
     * Resets every overlay in both tables before emptying them, then asks the factory to refresh,
     * all inside one write-locked section.
     */
    public final void clearAll() {
        lock.writeLock().lock();
        try {
            for (final Pair<LayerItem, ConfigItem> pair : items.values()) {
                pair.getSecond().reset();
            }
            items.clear();

            for (final Pair<ClusterMarker, ConfigItem> pair : markers.values()) {
                pair.getSecond().reset();
            }
            markers.clear();
            provider.refresh();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Drops only item overlays whose ConfigItem is a ToggleItem; markers are untouched. The loop
     * walks the snapshot list from findOverlaysOfType, so removing from items while iterating does
     * not disturb it.
     */
    public final void removeKindA() {
        lock.writeLock().lock();
        try {
            for (final Pair<? extends LayerItem, ConfigItem> pair : findOverlaysOfType(
                    ConfigItem.ToggleItem.class)) {
                pair.getSecond().reset();
                String id = pair.getFirst().getId();
                items.remove(id);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Same as removeKindA, but for ChoiceItem overlays.
     */
    public final void removeKindB() {
        lock.writeLock().lock();
        try {
            for (final Pair<? extends LayerItem, ConfigItem> pair : findOverlaysOfType(
                    ConfigItem.ChoiceItem.class)) {
                pair.getSecond().reset();
                String id = pair.getFirst().getId();
                items.remove(id);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Same as removeKindA, but for NumberItem overlays.
     */
    public final void removeKindC() {
        lock.writeLock().lock();
        try {
            for (final Pair<? extends LayerItem, ConfigItem> pair : findOverlaysOfType(
                    ConfigItem.NumberItem.class)) {
                pair.getSecond().reset();
                String id = pair.getFirst().getId();
                items.remove(id);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Rebuilds the item overlays from the given layers; overlays whose item is no longer
     * present in any layer are reset. Returns whether anything changed.
     */
    public final boolean addLayers(@NonNull Context context,
                                        @NonNull List<EntityLayer> layers) {
        lock.writeLock().lock();
        try {
            // Without a live host nothing is rebuilt and the existing tables stay as they were.
            if (getHost() == null) {
                LogUtil.warn(getName(), "map tangram was destroyed, cannot add marker", null);
                return false;
            }
            // Seeds a scratch table with every current overlay marked unvisited; items found in
            // the layers below get marked, and the rest are discarded at the end. For example, if
            // items holds a and b and the layers contain a, whose filter result changed, and a new
            // c, then a is updated, c is created and b is reset. The result is {a, c} and the
            // method returns true.
            Map<String, ItemHolder> tmp = new HashMap<>();
            for (final Pair<LayerItem, ConfigItem> pair : items.values()) {
                tmp.put(pair.getFirst().getId(), new ItemHolder(pair.getFirst(), pair.getSecond()));
            }
            boolean changed = false;
            for (final EntityLayer layer : layers) {
                int zIndex = layer.getZIndex();
                EntityLayer.CompositeFilter filter = layer.getFilter();
                // Unchecked cast; getItems() is assumed to yield LayerItem elements.
                for (final LayerItem item : (List<LayerItem>) layer.getItems()) {
                    String id = item.getId();
                    boolean enabled = filter.accepts(item);

                    ItemHolder holder = tmp.get(id);
                    // A new id, or a known id whose created time differs, gets a fresh overlay;
                    // the old one is reset first so it does not linger on the map.
                    if (holder == null || holder.item.getCreatedTime() != item.getCreatedTime()) {
                        if (holder != null) {
                            holder.overlay.reset();
                        }
                        MapLayerItem engine = provider.createOverlay(context, zIndex, item, enabled);
                        // When the factory yields nothing, the item is skipped but still counts as
                        // a change. Any previous holder for this id stays unvisited and is dropped
                        // at the end.
                        if (engine == null) {
                            changed = true;
                            continue;
                        }
                        ConfigItem layerEngine = provider.createLayerEngine(context, engine);
                        if (layerEngine == null) {
                            changed = true;
                            continue;
                        }
                        holder = new ItemHolder(item, layerEngine);
                        tmp.put(id, holder);
                        changed = true;
                    } else {
                        // An already-known item only counts as a change when its enabled state
                        // flips.
                        changed = holder.overlay.isEnabled() != enabled || changed;
                    }
                    // Reached for both new and reused holders, so every accepted item ends up
                    // visited with its enabled state applied.
                    holder.visited = true;
                    holder.overlay.setEnabled(enabled);
                }
            }
            // From here the tables are replaced, not merged: only ids seen in this call survive.
            items.clear();
            for (final Map.Entry<String, ItemHolder> entry : tmp.entrySet()) {
                String key = entry.getKey();
                ItemHolder val = entry.getValue();
                if (!val.visited) {
                    val.overlay.reset();
                    changed = true;
                    continue;
                }
                items.put(key, new Pair<LayerItem, ConfigItem>(val.item, val.overlay));
            }
            return changed;
        } catch (Exception e) {
            LogUtil.error(getName(), "addItemToMap() failed", e);
            return false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Markers and plain overlays share addToMap; they differ only in which table receives the new
     * entry.
     */
    public final boolean addMarker(@NonNull Context context,
                                   @NonNull MapLayerItem<? extends ClusterMarker, ?> item) {

        return addToMap(context, item, markers);
    }

    public final boolean addOverlay(@NonNull Context context, @NonNull MapLayerItem item) {
        return addToMap(context, item, items);
    }

    /**
     * If either table already has an overlay under the item's layer id, only its visibility is
     * updated and true is returned, even when it sits in the other table. Otherwise the host must
     * be alive and the factory must produce a ConfigItem; a null from the factory returns false.
     */
    private <T> boolean addToMap(@NonNull Context context, @NonNull MapLayerItem item,
                               @NonNull Map<String, Pair<T, ConfigItem>> map) {
        lock.writeLock().lock();
        try {
            ConfigItem overlay = findOverlay(item.getLayerId());
            if (overlay != null) {
                overlay.setEnabled(item.visible);
                return true;
            }
            if (getHost() == null) {
                LogUtil.warn(getName(), "map tangram was destroyed, cannot add marker", null);
                return false;
            }
            overlay = provider.createLayerEngine(context, item);
            if (overlay == null) {
                return false;
            }
            // Stores the item's layer object under the layer id; the unchecked cast relies on
            // callers pairing markers with the markers table.
            map.put(item.getLayerId(), (Pair<T, ConfigItem>) new Pair<>(item.layer, overlay));
            return true;
        } catch (Exception e) {
            LogUtil.error(getName(), "addItemToMap() failed", e);
            return false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Unknown ids are ignored; a known overlay is reset before its entry is removed.
     */
    public final void removeMarker(@NonNull String id) {
        lock.writeLock().lock();
        try {
            ConfigItem overlay = findOverlay(id);
            if (overlay == null) {
                return;
            }
            overlay.reset();
            markers.remove(id);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Unknown ids are ignored; a known overlay is reset before its entry is removed from items.
     */
    public final void removeOverlay(@NonNull String id) {
        lock.writeLock().lock();
        try {
            ConfigItem overlay = findOverlay(id);
            if (overlay == null) {
                return;
            }
            overlay.reset();
            items.remove(id);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Takes no write lock itself; findOverlay holds the read lock only for the lookup, so
     * setEnabled runs unlocked.
     */
    public final void updateItem(@NonNull LayerItem item, boolean visible) {
        ConfigItem overlay = findOverlay(item.getId());
        if (overlay == null) {
            return;
        }
        overlay.setEnabled(visible);
    }

    public void setEventListener(@NonNull MapOverlayFactory.LocationMode mode) {
        provider.setLocationMode(mode);
    }

    public void requestLocation(@NonNull Context context, ProviderLocation location,
                                        DrawableDescriptor icon) {
        provider.updateLocation(context, location, icon);
    }

    /**
     * Looks in items first, so an id present in both tables resolves to the item overlay.
     */
    @Nullable
    private ConfigItem findOverlay(@NonNull String overlayId) {
        lock.readLock().lock();
        try {
            Pair<LayerItem, ConfigItem> item = items.get(overlayId);
            if (item != null) {
                return item.getSecond();
            }
            Pair<ClusterMarker, ConfigItem> marker = markers.get(overlayId);
            return marker == null ? null : marker.getSecond();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns a new list built under the read lock; isInstance also matches subclasses of the
     * requested ConfigItem type. Markers are not searched.
     */
    private List<Pair<? extends LayerItem, ConfigItem>> findOverlaysOfType(
            Class<? extends ConfigItem> layerEngineClass) {
        lock.readLock().lock();
        try {
            List<Pair<? extends LayerItem, ConfigItem>> oo = new ArrayList<>();
            for (Pair<LayerItem, ConfigItem> item : items.values()) {
                if (layerEngineClass.isInstance(item.getSecond())) {
                    oo.add(item);
                }
            }
            return oo;
        } finally {
            lock.readLock().unlock();
        }
    }

    @NonNull
    @Override
    public String getName() {
        return "OverlayProvider";
    }

    /**
     * Per-id scratch state used only inside addLayers. The overlay field is not final, and visited
     * records that the id appeared in the current layers.
     */
    private class ItemHolder {
        boolean visited = false;
        @NonNull
        final LayerItem item;
        @NonNull
        ConfigItem overlay;

        private ItemHolder(@NonNull LayerItem item, @NonNull ConfigItem overlay) {
            this.item = item;
            this.overlay = overlay;
        }
    }
}
