package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.map.layer.marker.LayerItemHolder;
import com.melvario.yomemory.common.marker.RendererType;

import org.melvario.model.DynamicObject;
import org.melvario.model.Synonyms;
import org.melvario.model.TypeDescriptor;
import org.melvario.ui.render.PageRendererConfig;
import org.melvario.util.KeyAliasMap;
import org.melvario.util.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * abstract layer-item manager
 */
abstract public class LayerManager<C extends OverlayStore> extends BookHolder<BookAccessor> {

  /**
   * The constructor pre-creates maps for ICON, MARKER and INNER. Other kinds get a map on their
   * first addLayerItem.
   */
  private final Map<RendererType, KeyAliasMap<LayerItemHolder>> layersByKind;

  protected LayerManager(@NonNull final BookAccessor bookAccessor) {
    super(bookAccessor);
    layersByKind = new HashMap<>();
    layersByKind.put(RendererType.ICON, new KeyAliasMap<LayerItemHolder>(true));
    layersByKind.put(RendererType.MARKER, new KeyAliasMap<LayerItemHolder>(true));
    layersByKind.put(RendererType.INNER, new KeyAliasMap<LayerItemHolder>(true));
  }

  @NonNull
  public List<TypeDescriptor> getLayerItems(@NonNull final RendererType renderType) {
    // Always a new list; it is empty for a kind that has no map.
    final List<TypeDescriptor> result = new ArrayList<>();
    final KeyAliasMap<LayerItemHolder> layers = this.layersByKind.get(renderType);
    if (layers != null) {
      for (final LayerItemHolder layer : layers.values()) {
        result.add(layer.getItem());
      }
    }
    return result;
  }

  public boolean containsFeature(@NonNull final RendererType renderType,
      @NonNull final DynamicObject entity) {
    // Unwraps the dynamic object to its type descriptor before looking it up.
    return hasFeature(renderType, entity.getObject().getEntity());
  }

  /**
   * whether contains item in store, with specific marker entity
   *
   * @param renderType the renderer kind
   * @param entity     the entity item
   * @return true, if found in store, else false
   */
  public boolean hasFeature(final RendererType renderType,
      @NonNull final TypeDescriptor entity) {
    final KeyAliasMap<LayerItemHolder> layers = this.layersByKind.get(renderType);
    if (layers == null) {
      return false;
    }
    // Matches by the synonyms of the descriptor, the same key addLayerItem stores under.
    return layers.contains(new Synonyms(entity));
  }

  /**
   * get layer item by entity
   *
   * @param entity the marker entity
   * @param <T>    entity type
   * @return item
   */
  @Nullable
  public <T extends TypeDescriptor> LayerItemHolder<T> findLayerItem(@NonNull final T entity) {
    // Only ICON and MARKER are searched, ICON first. INNER items are never returned here, and an
    // entity in both kinds yields the ICON holder.
    LayerItemHolder<T> result = findLayerItemByKind(RendererType.ICON, entity);
    if (result != null) {
      return result;
    }
    result = findLayerItemByKind(RendererType.MARKER, entity);
    if (result != null) {
      return result;
    }

    return null;
  }

  /**
   * get marker item by entity
   *
   * @param rendererType the renderer group
   * @param entity       the marker entity
   * @param <T>          entity type
   * @return item
   */
  @Nullable
  public <T extends TypeDescriptor> LayerItemHolder<T> findLayerItemByKind(
      @NonNull final RendererType rendererType, @NonNull final T entity) {
    return this.findLayerItemByKey(rendererType, entity.getCode());
  }

  /**
   * get marker item by key
   *
   * @param rendererType the renderer group
   * @param key          the marker key
   * @return item
   */
  @Nullable
  public LayerItemHolder findLayerItemByKey(@NonNull final RendererType rendererType,
      @Nullable final String key) {
    // A null or empty key returns null without touching the maps.
    if (ObjectUtils.isEmpty(key)) {
      return null;
    }
    final KeyAliasMap<LayerItemHolder> layers = this.layersByKind.get(rendererType);
    if (layers == null) {
      return null;
    }
    return layers.get(key);
  }

  /**
   * add item to list
   *
   * @param rendererType     the overlay rendererType type
   * @param typeDescriptor the feature type descriptor
   * @param item           the feature item
   * @param <T> feature type hierarchy
   * @return the holder created
   */
  protected <T extends TypeDescriptor> LayerItemHolder<T> addLayerItem(
      @NonNull final RendererType rendererType,
      @NonNull final T typeDescriptor, @NonNull final PageRendererConfig item) {
    KeyAliasMap<LayerItemHolder> layers = this.layersByKind.get(rendererType);
    if (layers == null) {
      layers = new KeyAliasMap<>(true);
      this.layersByKind.put(rendererType, layers);
    }
    // A new holder is made on every call, and the stored instance is the one returned.
    final LayerItemHolder<T> layer = new LayerItemHolder<>(rendererType, typeDescriptor, item);
    layers.put(new Synonyms(typeDescriptor), layer);
    return layer;
  }

  /**
   * Called by RendererConfigLoader.applyRendererConfig with the loaded renderer data.
   */
  public abstract void initLayers(@NonNull C store);
}
