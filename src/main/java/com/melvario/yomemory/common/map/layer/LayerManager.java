/*
 * Tracks a set of entity layers and records, in an insertion-ordered map, whether each layer's
 * combined filter last accepted each of its items. addLayer records starting states. refreshAll
 * walks every layer, consumes its filter's dirty flag, recomputes acceptance and reports whether
 * anything changed, so callers know to redraw. It uses its own lock, separate from each layer's.
 */
package com.melvario.yomemory.common.map.layer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LayerManager<T extends LayerItem> {

  private final ReadWriteLock lock = new ReentrantReadWriteLock();
  @NonNull
  private final List<EntityLayer<T>> layers = new ArrayList<>();
  /**
   * Keyed by item equality, so items with the same class and id share one entry; entries leave
   * only through clear.
   */
  private LinkedHashMap<T, Boolean> states = new LinkedHashMap<>();

  @Nullable
  public static <T extends LayerItem> T findItemInLayers(
      @NonNull List<LayerBase> layers, @NonNull String itemId) {
    for (LayerBase layerBase : layers) {
      if (EntityLayer.class.isInstance(layerBase)) {
        @SuppressWarnings("unchecked") final T markerLayerItem =
            (T) ((EntityLayer<?>) layerBase).findItem(itemId);
        if (markerLayerItem != null) {
          return markerLayerItem;
        }
      }
    }
    return null;
  }

  @NonNull
  public List<EntityLayer<T>> getLayers() {
    lock.readLock().lock();
    try {
      // A read-only view backed by the live list, so later addLayer calls show through it.
      return Collections.unmodifiableList(layers);
    } finally {
      lock.readLock().unlock();
    }
  }

  @SuppressWarnings("unchecked")
  public void addLayer(@NonNull EntityLayer<T> layer) {
    lock.writeLock().lock();
    try {
      layers.add(layer);
      final EntityLayer.CompositeFilter filter = layer.getFilter();
      // This computes acceptance without consuming the filter's dirty flag, so the next refreshAll
      // can still report the layer as changed.
      for (T item : layer.getItems()) {
        states.put(item, filter.accepts(item));
      }
    } finally {
      lock.writeLock().unlock();
    }
  }

  public void clear() {
    lock.writeLock().lock();
    try {
      layers.clear();
      states.clear();
    } finally {
      lock.writeLock().unlock();
    }
  }

  @NonNull
  public LinkedHashMap<T, Boolean> getStates() {
    lock.readLock().lock();
    try {
      return new LinkedHashMap<>(states);
    } finally {
      lock.readLock().unlock();
    }
  }

  public boolean refreshAll() {
    lock.writeLock().lock();
    try {
      boolean dirty = false;
      for (EntityLayer<T> layer : layers) {
        // refreshLayer runs before || so that every layer is refreshed, even after one has
        // reported a change.
        if (refreshLayer(layer) || dirty) {
          dirty = true;
        }
      }
      return dirty;
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Re-evaluates the filter for every item of the layer; returns true if the filter was dirty
   * or any item's acceptance changed.
   */
  @SuppressWarnings("unchecked")
  private boolean refreshLayer(@NonNull EntityLayer<T> layer) {
    lock.writeLock().lock();
    try {
      final EntityLayer.CompositeFilter filter = layer.getFilter();
      final boolean dirty = filter.consumeDirty();
      final List<T> items = layer.getItems();
      // A clean filter with items is still evaluated, since items may have been added since the
      // last pass.
      if (!dirty && items.isEmpty()) {
        return false;
      }
      boolean changed = false;
      for (T markerLayerItem : items) {
        final boolean accepted = filter.accepts(markerLayerItem);
        // An item counts as changed when it is new to the map or its acceptance flipped, for
        // example true last time and false now.
        if (!states.containsKey(markerLayerItem) || states.get(markerLayerItem) != accepted) {
          changed = true;
        }
        states.put(markerLayerItem, accepted);
      }
      if (dirty) {
        for (T markerLayerItem : layer.getItems()) {
          final boolean stateTag = filter.accepts(markerLayerItem);
          states.put(markerLayerItem, stateTag);
        }
      }
      // A dirty filter alone makes the result true, even if no item's acceptance flipped.
      return changed || dirty;
    } finally {
      lock.writeLock().unlock();
    }
  }

}
