/*
 * Layer panel for a map drawer page that shows checkboxes for the photo, route and track layers
 * and, through MapConfigEditor, the style editors for route and track. createView reads the page's
 * pick state to decide which rows appear, binds each checkbox to a flag on that state, and tells
 * the owner page after each toggle. Style changes are saved through the base class and then
 * reported to the page, while the rows redraw their style preview from the shared state.
 */
package com.melvario.yomemory.common.book.ui.map.layer;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.book.ui.map.BaseMapPage;
import com.melvario.yomemory.common.book.ui.map.MapDrawerPage;
import com.melvario.yomemory.common.book.ui.map.MapPageOptions;
import com.melvario.yomemory.common.book.ui.map.PhotoLayerFilter;
import com.melvario.yomemory.common.map.config.PolylineConfigHolder;

import org.melvario.model.DrawableFactory;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject;

public class VisibleFilterLayer<T extends MutableObject.MutableObjectHolder, F extends MapPageOptions, M extends BaseMapPage<T, F>> extends MapConfigEditor<MapDrawerPage<T, F, M>> {

  /**
   * Holders for the two style rows; they are set only when createView binds a supported row, and
   * the refresh hooks and bindEditors use them.
   */
  private PolylineConfigHolder trackConfig;

  private PolylineConfigHolder routeConfig;

  public VisibleFilterLayer(@NonNull final MapDrawerPage<T, F, M> page) {
    super(page);
  }

  @Nullable
  public final View createView(@NonNull final Activity activity) {
    final ViewGroup box = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.map_layer_pick_visible_filter_v2, null);
    // The page model's pick state is the MapPageOptions that the checkboxes read and write.
    final MapPageOptions filter = (MapPageOptions) ((BaseMapPage) owner.getModel()).getPickState();
    // Only a PhotoLayerFilter carries the photo flags; with other options the photo row is hidden.
    final PhotoLayerFilter photoFilter = PhotoLayerFilter.class.isInstance(filter) ? (PhotoLayerFilter) filter : null;
    final boolean isPhotoSupport = photoFilter != null && photoFilter.isSupported();
    // Route rows follow isEditable and track rows follow isRoutable; if no layer is supported,
    // null is returned and callers skip the panel.
    final boolean isRouteSupported = filter.isEditable();
    final boolean isTrackSupported = filter.isRoutable();
    if (!isPhotoSupport && !isRouteSupported && !isTrackSupported) {
      return null;
    }
    final View photoBox = box.findViewById(R.id.map_layer_pick_photo_box);
    if (isPhotoSupport) {
      photoBox.setVisibility(View.VISIBLE);
      final CheckBox photoCheck = (CheckBox) box.findViewById(R.id.map_layer_pick_photo_visible);
      // isShown is used, so the box starts checked only when the layer is both supported and
      // visible.
      photoCheck.setChecked(photoFilter.isShown());
      final PhotoLayerFilter layer = photoFilter;
      photoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
          layer.setVisible(isChecked);
          owner.onLayerVisibleChange(ObjectType.PHOTO);
        }
      });
    } else {
      photoBox.setVisibility(View.GONE);
    }
    // Rows must be bound before bindEditors, because binding creates the holders that bindEditors
    // attaches listeners to.
    bindTrackRow(isTrackSupported, box, filter);
    bindRouteRow(isRouteSupported, box, filter);
    bindEditors(routeConfig, trackConfig);
    return box;
  }

  private void bindRouteRow(final boolean isRouteSupported, @NonNull final ViewGroup box, @NonNull final MapPageOptions filter) {
    final View routeBox = box.findViewById(R.id.map_layer_pick_route_box);
    if (isRouteSupported) {
      routeBox.setVisibility(View.VISIBLE);
      final CheckBox routeCheck = (CheckBox) box.findViewById(R.id.map_layer_pick_route_visible);
      routeCheck.setText(DrawableFactory.resolve(state.routeLabel));
      // The route checkbox mirrors the options' labels flag, and a toggle writes the flag back
      // before telling the page which layer changed.
      routeCheck.setChecked(filter.isLabelsShown());
      routeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
          filter.setShowLabels(isChecked);
          owner.onLayerVisibleChange(ObjectType.ROUTE);
        }
      });
      // The holder wraps the route box, and its style preview is drawn right away from the state
      // loaded in the constructor.
      this.routeConfig = new PolylineConfigHolder(routeBox);
      onRouteConfigChanged();
    } else {
      routeBox.setVisibility(View.GONE);
    }
  }

  private void bindTrackRow(final boolean isTrackSupported, @NonNull final ViewGroup box, @NonNull final MapPageOptions filter) {
    final View trackBox = box.findViewById(R.id.map_layer_pick_track_box);
    if (isTrackSupported) {
      trackBox.setVisibility(View.VISIBLE);
      final CheckBox trackCheck = (CheckBox) box.findViewById(R.id.map_layer_pick_track_visible);
      trackCheck.setText(DrawableFactory.resolve(state.trackLabel));
      // The track checkbox is tied to the icons flag in the same way.
      trackCheck.setChecked(filter.isIconsShown());
      trackCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
          filter.setShowIcons(isChecked);
          owner.onLayerVisibleChange(ObjectType.TRACK);
        }
      });
      this.trackConfig = new PolylineConfigHolder(trackBox);
      onTrackConfigChanged();
    } else {
      trackBox.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onRouteConfigChanged() {
    // If this is called before the row is bound, there is nothing to redraw.
    if (routeConfig == null) {
      return;
    }
    routeConfig.bindStyle(state.routeColor, state.routeWidth, state.routeEnabled);
  }

  @Override
  protected void saveRouteConfig() {
    // The page is told only after the values are written to the stored config.
    super.saveRouteConfig();
    owner.onRouteConfigChange();
  }

  @Override
  protected void saveTrackConfig() {
    super.saveTrackConfig();
    owner.onTrackConfigChange();
  }

  @Override
  protected void onTrackConfigChanged() {
    if (trackConfig == null) {
      return;
    }
    trackConfig.bindStyle(state.trackColor, state.trackWidth, state.trackEnabled);
  }

  /**
   * Labels are read when the rows are bound, so they must be set before createView to take effect.
   */
  public void setRouteLabel(@NonNull final Message2 routeLabel) {
    this.state.routeLabel = routeLabel;
  }

  public void setTrackLabel(@NonNull final Message2 trackLabel) {
    this.state.trackLabel = trackLabel;
  }
}
