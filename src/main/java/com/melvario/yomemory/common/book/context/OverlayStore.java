package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.gps.FileTableManager;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.marker.RendererType;

import org.melvario.model.DoubleKeyMap;
import org.melvario.ui.render.PageRendererConfig;
import org.melvario.util.ObjectUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * the book store for rendering current book
 */
public class OverlayStore {

  /**
   * the marker layers
   */
  protected final DoubleKeyMap<RendererType, String, PageRendererConfig> layers
      = new DoubleKeyMap<>();

  transient protected boolean loaded = false;
  transient protected ReadWriteLock lock = new ReentrantReadWriteLock();

  protected OverlayStore() {
  }

  /**
   * copy from current store
   *
   * @param another the instance to copy properties from
   */
  protected OverlayStore(@NonNull final OverlayStore another) {
    // Only the layers are carried over. The copy starts with loaded false and a lock of its own.
    this.layers.putAll(another.layers);
  }

  /**
   * create instance
   *
   * @param layers the layers
   */
  private OverlayStore(
      @NonNull final DoubleKeyMap<RendererType, String, PageRendererConfig> layers) {
    this.layers.putAll(layers);
  }

  /**
   * @return the renderer types in this store
   */
  @NonNull
  public RendererType[] getKeys() {
    // Readers call refresh() before touching layers, so a subclass that overrides it can bring
    // them up to date first. In the base class it does nothing.
    refresh();
    final Set<RendererType> keys = layers.keys();
    final RendererType[] result = new RendererType[keys.size()];
    int i = 0;
    for (final RendererType key : keys) {
      result[i] = key;
      i++;
    }
    return result;
  }

  /**
   * output the layer item with images for file io
   *
   * @param b     the book
   * @param files the file set for output
   * @return store
   */
  @NonNull
  public final OverlayStore withImages(@NonNull final BookAccessor b,
      @NonNull final Map<String, String> files) {
    refresh();
    final FileTableManager fileManager = b.getBookConfig()
      .getTable(FileTableManager.class);
    final EncryptedBook book = b.getBook();
    final DoubleKeyMap<RendererType, String, PageRendererConfig> layers = new DoubleKeyMap<>();
    for (final Map.Entry<String, Map<RendererType, PageRendererConfig>> items :
        this.layers.secondEntries()) {
      final String name = items.getKey();
      for (final Map.Entry<RendererType, PageRendererConfig> markers :
          items.getValue().entrySet()) {
        final String key = markers.getKey().getKey();
        // Each config is copied, so rewriting the background below never changes this store's own
        // entries.
        final PageRendererConfig layerConfig = markers.getValue().copy();
        // The entry is added before the background checks. Layers with no background, an
        // unparsable descriptor or a missing file are still exported, with their background
        // unchanged.
        layers.put(markers.getKey(), name, layerConfig);
        if (ObjectUtils.isEmpty(layerConfig.getBackground())) {
          continue;
        }
        final BookItemDescriptor itemDescriptor = BookItemDescriptor.BookItemDescriptorFactory
          .parseDescriptorUrl(layerConfig.getBackground());
        if (itemDescriptor == null) {
          continue;
        }
        final FileBookItem fileItem = fileManager.findById(itemDescriptor.getId());
        if (fileItem == null) {
          continue;
        }
        // The archive name is built from layer name and renderer key. For example, layer "home"
        // with key "k1" gives "image/home_k1." followed by the PNG suffix.
        final String svgName = "image" + '/' + name + '_' + key + '.' + BookFileType.PNG.getSuffix();
        // files maps the book's source path to its archive name. The exported config then points
        // at that archive name.
        files.put(BookFileUtil.getItemFilePath(book, fileItem), svgName);
        layerConfig.setBackground(svgName);
      }
    }
    // A new store is returned; this store's layers are not modified.
    return new OverlayStore(layers);
  }

  /**
   * get store items
   *
   * @param type store type
   * @return map
   */
  @Nullable
  public Map<String, PageRendererConfig> getItems(@NonNull final RendererType type) {
    refresh();
    // Returns null when no layer of this type exists.
    return layers.getByFirst(type);
  }

  /**
   * get store item by layer name
   *
   * @param type the marker kind
   * @param k    the entity key
   * @return item
   */
  @Nullable
  public PageRendererConfig getItem(@NonNull final RendererType type,
      @NonNull final String k) {
    refresh();
    return layers.get(type, k);
  }

  /**
   * Unlike the public setters, this writes without calling refresh().
   */
  protected final void putItem(@NonNull final RendererType type, @NonNull final String k,
      @NonNull final PageRendererConfig value) {
    layers.put(type, k, value);
  }

  /**
   * set items for store
   *
   * @param type   the marker kind
   * @param values the map
   */
  public void setItems(@NonNull final RendererType type,
      @Nullable final Map<String, PageRendererConfig> values) {
    refresh();
    layers.putAllByFirst(type, values);
  }

  /**
   * set item for store
   *
   * @param type  the marker kind
   * @param name  the entity key
   * @param value the value to set
   */
  public void setItemByName(@NonNull final String name, @NonNull final RendererType type,
      @NonNull final PageRendererConfig value) {
    refresh();
    layers.put(type, name, value);
  }

  /**
   * get layers
   *
   * @return layers
   */
  public DoubleKeyMap<RendererType, String, PageRendererConfig> getLayers() {
    // Returns the live map without calling refresh(), so edits go straight into this store.
    return this.layers;
  }

  /**
   * merge properties from another
   *
   * @param another the another to merge options from
   */
  protected void mergeFrom(@NonNull final OverlayStore another) {
  }

  public void refresh() {
    // do nothing
  }

  public void release() {
    // do nothing
  }
}
