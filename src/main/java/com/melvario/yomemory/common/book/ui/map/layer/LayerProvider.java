/*
 * Gives a picker panel the visible-filter layer whose settings view it adds to the drawer;
 * getLayer must not return null, since callers use it directly.
 */
package com.melvario.yomemory.common.book.ui.map.layer;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.map.BaseMapPage;
import com.melvario.yomemory.common.book.ui.map.MapPageOptions;

import org.melvario.model.MutableObject;

public interface LayerProvider<T extends MutableObject.MutableObjectHolder, F extends MapPageOptions, M extends BaseMapPage<T, F>> {

  @NonNull
  VisibleFilterLayer<T, F, M> getLayer();
}
