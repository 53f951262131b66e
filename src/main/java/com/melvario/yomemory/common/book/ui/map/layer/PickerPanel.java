/*
 * Drawer filter panel for a map page that stacks views into the given container: an optional book
 * picker, then the layer settings view from the LayerProvider, each followed by a divider, then
 * either the base picker content or a tip view. Its filter callbacks close the drawer or refresh
 * the panel on the MapDrawerPage it belongs to.
 */
package com.melvario.yomemory.common.book.ui.map.layer;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.filter.MapFilterPagePlug;
import com.melvario.yomemory.common.book.ui.filter.PickPageHolder;
import com.melvario.yomemory.common.book.ui.tag.node.TagFilterBase;
import com.melvario.yomemory.common.book.ui.map.BaseMapPage;
import com.melvario.yomemory.common.book.ui.map.MapDrawerPage;
import com.melvario.yomemory.common.book.ui.map.MapPageOptions;

import java.util.List;

import org.melvario.model.MutableObject;

public class PickerPanel<T extends MutableObject.MutableObjectHolder, F extends MapPageOptions, M extends BaseMapPage<T, F>> extends MapFilterPagePlug<M> {

  private final LayerProvider<T, F, M> config;

  public PickerPanel(@NonNull final MapDrawerPage<T, F, M> page,
                     @NonNull final LayerProvider<T, F, M> config,
                     @NonNull final TagFilterBase<M> mvcController) {
    super(page, mvcController);
    this.config = config;
  }

  @Override
  public void showPicker(@NonNull final Activity activity,
                         @NonNull final List<View> viewContainer,
                         @NonNull final List<View> footerContainer, final View headerFootBox) {
    // A null picker view adds nothing, not even its divider.
    final View visibleLayer = createBookPickView(activity);
    if (visibleLayer != null) {
      viewContainer.add(visibleLayer);
      viewContainer.add(LayoutInflater.from(activity).inflate(R.layout.horizontal_shadow_divider, null));
    }
    // The layer view is null when the page supports no photo, route or track layer, and then it is
    // skipped along with its divider.
    final View layerConfigView = config.getLayer().createView(activity);
    if (layerConfigView != null) {
      viewContainer.add(layerConfigView);
      viewContainer.add(LayoutInflater.from(activity).inflate(R.layout.horizontal_shadow_divider, null));
    }
    // The tag picker part is attached only once the tag filter has loaded; until then a tip goes
    // into the header footer box instead.
    if (this.getController().getModel().getPickState().getTagFilter().isLoaded()) {
      base.attach(activity, viewContainer, footerContainer, headerFootBox);
    } else {
      attachTipView(headerFootBox);
    }
  }

  /**
   * The page's owner is cast to PickPageHolder, so this panel needs a page hosted by one.
   */
  @Nullable
  @Override
  protected PickPageHolder getPageHost() {
    return (PickPageHolder) ((MapDrawerPage) getController()).getOwner();
  }

  /**
   * Applying the filter closes the drawer, while a reload redraws the panel.
   */
  @Override
  protected void refreshFilter() {
    ((MapDrawerPage) getController()).closeDrawer();
  }

  @Override
  protected void reloadFilter() {
    ((MapDrawerPage) getController()).refreshPanel();
  }
}
