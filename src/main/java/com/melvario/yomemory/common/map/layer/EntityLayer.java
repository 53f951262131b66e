/*
 * Holds the items drawn on one map layer under the read-write lock inherited from LayerBase, plus
 * an ordered list of item filters that the inner CompositeFilter combines. createLayer picks a
 * marker, polyline or text subclass from the varargs array type. Those subclasses fix draw order
 * by z-index: polyline 1,000,000, text 10,000,000, marker 20,000,000, others 0. Add and remove
 * take the write lock, match items by LayerItem equality and call touch only when the list
 * changed. The last ScaleFilter given to setFilters becomes jumpFilter, which is reported as the
 * layer's cluster state.
 */
package com.melvario.yomemory.common.map.layer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.map.ClusterFilter;
import com.melvario.yomemory.common.map.MapViewHost;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;

import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

public class EntityLayer<T extends LayerItem> extends LayerBase implements MapViewHost {

  /**
   * Applied in insertion order by CompositeFilter and replaced as a whole by setFilters.
   */
  private final List<ItemFilter> filters     = new ArrayList<>();
  @NonNull
  private final List<T>          items       = new ArrayList<>();
  @Nullable
  private       ItemFilter.ScaleFilter jumpFilter;
  @NonNull
  private final CompositeFilter  filter      = new CompositeFilter(lock);

  private EntityLayer(@Nullable List<T> items) {
    // Initial items are copied in without duplicate checks or touch; a new layer already starts
    // dirty in LayerBase.
    CollectionUtils.addCollectionItems(this.items, items);
  }

  private EntityLayer(@NonNull T... items) {
    this(Arrays.asList(items));
  }

  @NonNull
  public static <T extends LayerItem> EntityLayer createLayer(@NonNull T... items) {
    // This is the array's element type chosen at the call site, not the items' runtime classes. A
    // MarkerLayerItem[] yields a MarkerLayer, but a LayerItem[] holding markers falls through to a
    // plain EntityLayer.
    final Class<?> aClass = items.getClass().getComponentType();

    if (MarkerLayerItem.class.isAssignableFrom(aClass)) {
      final List<MarkerLayerItem> markerItems = new ArrayList<>();
      for (T item : items) {
        markerItems.add((MarkerLayerItem) item);
      }
      return createMarkerLayer(markerItems);
    } else if (StyledLayerItem.class.isAssignableFrom(aClass)) {
      final List<StyledLayerItem> markerItems = new ArrayList<>();
      for (T item : items) {
        markerItems.add((StyledLayerItem) item);
      }
      return createPolylineLayer(markerItems);
    } else if (TextItem.class.isAssignableFrom(aClass)) {
      final List<TextItem> markerItems = new ArrayList<>();
      for (T item : items) {
        markerItems.add((TextItem) item);
      }
      return createTextLayer(markerItems);
    }

    return new EntityLayer<>(items);
  }

  public static <T extends LayerItem> NoClusterLayer<T> createNoClusterLayer(
      @NonNull T... items) {
    return new NoClusterLayer<>(items);
  }

  public static <T extends LayerItem> NoClusterLayer<T> createNoClusterLayer(
      @NonNull List<T> items) {
    return new NoClusterLayer<>(items);
  }

  public static <T extends TextItem> TextLayer<T> createTextLayer(@NonNull List<T> items) {
    return new TextLayer<>(items);
  }

  public static <T extends MarkerLayerItem> MarkerLayer<T> createMarkerLayer(
      @NonNull T... items) {
    return new MarkerLayer<>(items);
  }

  public static <T extends MarkerLayerItem> MarkerLayer<T> createMarkerLayer(
      @NonNull List<T> items) {
    return new MarkerLayer<>(items);
  }

  public static <T extends StyledLayerItem> PolylineLayer<T> createPolylineLayer(
      @NonNull T... items) {
    return new PolylineLayer<>(items);
  }

  public static <T extends StyledLayerItem> PolylineLayer<T> createPolylineLayer(
      @NonNull List<T> items) {
    return new PolylineLayer<>(items);
  }

  @NonNull
  public final List<T> getItems() {
    // Returns the backing list itself, not a copy, so holders see every later add, remove or
    // clear.
    return items;
  }

  public void addItem(@NonNull T item) {
    lock.writeLock().lock();
    try {
      // Membership uses LayerItem.equals, so a different object of the same class with the same id
      // counts as present and is skipped without touch.
      if (items.contains(item)) {
        return;
      }

      items.add(item);
      touch();
    } finally {
      lock.writeLock().unlock();
    }
  }

  public void addItems(@NonNull List<T> items) {
    lock.writeLock().lock();
    try {
      // Candidates are checked only against items already in the layer, not against each other; if
      // none are new, the method returns without touch.
      final List<T> itemsNeedAdd = new ArrayList<>();
      for (T markerLayerItem : items) {
        if (this.items.contains(markerLayerItem)) {
          continue;
        }
        itemsNeedAdd.add(markerLayerItem);
      }
      if (itemsNeedAdd.isEmpty()) {
        return;
      }

      CollectionUtils.addCollectionItems(this.items, itemsNeedAdd);
      touch();
    } finally {
      lock.writeLock().unlock();
    }
  }

  public void removeItems(@NonNull T... items) {
    removeItems(Arrays.asList(items));
  }

  public void removeItems(@NonNull List<T> items) {
    lock.writeLock().lock();
    try {
      // Only items actually present are collected, so removing unknown items leaves the layer
      // unchanged and untouched.
      final List<T> markerLayerItems = new ArrayList<>();
      for (T markerLayerItem : items) {
        if (!this.items.contains(markerLayerItem)) {
          continue;
        }
        markerLayerItems.add(markerLayerItem);
      }
      if (markerLayerItems.isEmpty()) {
        return;
      }

      this.items.removeAll(markerLayerItems);
      touch();
    } finally {
      lock.writeLock().unlock();
    }
  }

  public void clearItems() {
    lock.writeLock().lock();
    try {
      // Touches even when the list was already empty.
      items.clear();
      touch();
    } finally {
      lock.writeLock().unlock();
    }
  }

  @Nullable
  public T findItem(@NonNull String id) {
    lock.readLock().lock();
    try {
      // Compares raw id strings and returns the first match in list order, or null once the loop
      // ends.
      for (T item : getItems()) {
        if (ObjectUtils.equalsStrings(item.getId(), id)) {
          return item;
        }
      }
    } finally {
      lock.readLock().unlock();
    }
    return null;
  }

  @NonNull
  public EntityLayer.CompositeFilter getFilter() {
    return filter;
  }

  public void setFilters(@NonNull ItemFilter... filters) {
    lock.writeLock().lock();
    try {
      this.filters.clear();
      this.jumpFilter = null;
      // i tracks the position for the error message. setFilters(a, null) throws "filter is null:
      // 1" after a has already been added, which leaves filters as [a].
      int i = 0;
      for (ItemFilter filter : filters) {
        if (filter == null) {
          throw new NullPointerException("filter is null: " + i);
        }
        this.filters.add(filter);
        // A later ScaleFilter replaces an earlier one as jumpFilter.
        if (ItemFilter.ScaleFilter.class.isInstance(filter)) {
          jumpFilter = (ItemFilter.ScaleFilter) filter;
        }
        ++i;
      }
    } finally {
      lock.writeLock().unlock();
    }
  }

  @Nullable
  @Override
  public ClusterFilter getState() {
    return getJumpFilter();
  }

  @Nullable
  public ItemFilter.ScaleFilter getJumpFilter() {
    lock.readLock().lock();
    try {
      return jumpFilter;
    } finally {
      lock.readLock().unlock();
    }
  }

  @NonNull
  @Override
  public String getName() {
    return "EntityLayer";
  }

  public static class PolylineLayer<T extends StyledLayerItem> extends EntityLayer<T> {

    private PolylineLayer(@NonNull T... items) {
      super(items);
      setZIndex(1000000);
    }

    private PolylineLayer(@Nullable List<T> items) {
      super(items);
      setZIndex(1000000);
    }

    @NonNull
    @Override
    public String getName() {
      return "EntityLayer.Polyline";
    }

  }

  public static class MarkerLayer<T extends MarkerLayerItem> extends EntityLayer<T> {

    private MarkerLayer(@NonNull T... items) {
      super(items);
      setZIndex(20000000);
    }

    private MarkerLayer(@Nullable List<T> items) {
      super(items);
      setZIndex(20000000);
    }

    @NonNull
    @Override
    public String getName() {
      return "EntityLayer.Marker";
    }

  }

  /**
   * Combines all filters of the layer: an item is accepted only if every filter accepts it.
   */
  public class CompositeFilter extends ItemFilter {

    private final ReadWriteLock lock;

    public CompositeFilter(@NonNull ReadWriteLock lock) {
      this.lock = lock;
    }

    /**
     * Calls consumeDirty on every filter and reports whether any of them returned true. The call
     * comes before || so that later filters still run after one has reported dirty.
     */
    @Override
    public boolean consumeDirty() {
      this.lock.writeLock().lock();
      try {
        boolean dirty = false;
        for (ItemFilter itemFilter : filters) {
          if (itemFilter.consumeDirty() || dirty) {
            dirty = true;
          }
        }
        return dirty;
      } finally {
        this.lock.writeLock().unlock();
      }
    }

    /**
     * With no filters every item is accepted; otherwise the first rejecting filter ends the check.
     */
    @Override
    public boolean accepts(@NonNull LayerItem layerItem) {
      this.lock.readLock().lock();
      try {
        for (ItemFilter filter : filters) {
          if (!filter.accepts(layerItem)) {
            return false;
          }
        }
        return true;
      } finally {
        this.lock.readLock().unlock();
      }
    }

  }

  public static class NoClusterLayer<T extends LayerItem> extends EntityLayer<T> {

    private NoClusterLayer(@NonNull T... items) {
      super(items);
    }

    private NoClusterLayer(@Nullable List<T> items) {
      super(items);
    }

    @NonNull
    @Override
    public String getName() {
      return "EntityLayer.NoCluster";
    }

  }

  public static class TextLayer<T extends TextItem> extends EntityLayer<T> {

    private TextLayer(@Nullable List<T> items) {
      super(items);
      setZIndex(10000000);
    }

    @NonNull
    @Override
    public String getName() {
      return "EntityLayer.Text";
    }

  }

}
