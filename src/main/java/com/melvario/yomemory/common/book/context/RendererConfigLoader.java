/*
 * Reads a book's renderer config file and feeds the parsed data into a layer store.
 * loadRendererConfig returns quietly when the file text is empty, when loading through the book
 * type's renderer creator throws IOException (after logging it), or when the creator yields null.
 * Otherwise applyRendererConfig passes the data's store to getStore().initLayers.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.storage.BookFileUtil;

import org.melvario.cache.FileUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

import java.io.IOException;

public abstract class RendererConfigLoader<BC extends BookAccessor, B extends OverlayStore,
    R extends RendererData<B>> extends BookHolder<BC> {

  private PageRendererManager helper;

  protected RendererConfigLoader(@NonNull final BC bookAccessor) {
    super(bookAccessor);
    // The helper is built once per loader with a null second argument and is never replaced.
    this.helper = new PageRendererManager(bookAccessor, null);
  }

  @NonNull
  public PageRendererManager getHelper() {
    return helper;
  }

  /**
   * load the renderer config file and apply it
   */
  public final void loadRendererConfig() {
    final BookAccessor book = this.getBook();
    final EncryptedBook b = book.getBook();
    // could be empty file
    final String code = FileUtils.TextFile.readText(BookFileUtil.getRendererPath(b));
    // An empty text leaves the layers as they were.
    if (ObjectUtils.isEmpty(code)) {
      return;
    }
    final R layerConfigData;
    try {
      // The cast to R is unchecked, so a mismatched type only fails later, when the data is used.
      layerConfigData = (R) book.getStore()
        .getOwner().getTaskFactory().getRendererCreator().load(b);
    } catch (final IOException e) {
      LogUtil.error(this.getName(), "load renderer config failed: " + b.getSequence(), e);
      return;
    }
    if (layerConfigData == null) {
      return;
    }
    applyRendererConfig(layerConfigData);
  }

  /**
   * apply the renderer config to the layer store
   *
   * @param r the renderer config data
   */
  protected void applyRendererConfig(@NonNull R r) {
    getStore().initLayers(r.getData());
  }

  @NonNull
  public abstract LayerManager<B> getStore();
}
