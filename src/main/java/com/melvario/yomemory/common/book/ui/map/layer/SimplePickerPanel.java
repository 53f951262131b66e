/*
 * Drawer filter panel built on the list filter plug: it puts the layer settings view and a divider
 * ahead of whatever the base showPicker adds.
 */
package com.melvario.yomemory.common.book.ui.map.layer;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.filter.MapListFilterPagePlug;
import com.melvario.yomemory.common.book.ui.tag.node.TagFilterBase;
import com.melvario.yomemory.common.book.ui.map.BaseMapPage;
import com.melvario.yomemory.common.book.ui.map.MapDrawerPage;
import com.melvario.yomemory.common.book.ui.map.MapPageOptions;

import java.util.List;

import org.melvario.model.MutableObject;

public class SimplePickerPanel<T extends MutableObject.MutableObjectHolder, F extends MapPageOptions, M extends BaseMapPage<T, F>> extends MapListFilterPagePlug<M> {

  private final LayerProvider<T, F, M> config;

  public SimplePickerPanel(@NonNull final MapDrawerPage<T, F, M> page,
                           @NonNull final LayerProvider<T, F, M> config,
                           @NonNull final TagFilterBase<M> mvcController) {
    super(page, mvcController);
    this.config = config;
  }

  @Override
  public void showPicker(@NonNull final Activity activity,
                         @NonNull final List<View> viewContainer,
                         @NonNull final List<View> footerContainer, final View headerFootBox) {
    // When no layer is supported the view is null, and neither the view nor its divider is added.
    final View layerConfigView = config.getLayer().createView(activity);
    if (layerConfigView != null) {
      viewContainer.add(layerConfigView);
      viewContainer.add(LayoutInflater.from(activity).inflate(R.layout.horizontal_shadow_divider, null));
    }
    // Called last so the layer settings stay at the top of the container.
    super.showPicker(activity, viewContainer, footerContainer, headerFootBox);
  }
}
