/*
 * Builds a map zoom control with zoom-in and zoom-out buttons and an optional seek bar, kept in
 * step with the animated value held by the AnimatedFloat base. create reads the map configuration
 * to pick a vertical or horizontal button group, a size and a theme, then the constructor inflates
 * that group into the container, replacing its children. Clicks and drags change the value through
 * setValueAnimated, and setValue writes the value back into progress and the seek bar, whose
 * positions are offsets from the first value of the host scroller's range.
 */
package com.melvario.yomemory.common.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.map.MapButtons;
import com.melvario.yomemory.common.map.MapConfig;
import com.melvario.yomemory.common.map.position.MapButtonLayout;
import com.melvario.yomemory.common.ui.ViewFactory.ButtonGroupFactory;
import com.melvario.yomemory.common.ui.ViewFactory.ButtonGroupFactory.ButtonSpec;

import org.melvario.model.Pair;

/** Map zoom group. */
public class MapZoomView extends AnimatedFloat {
  /**
   * Icon resource 0 attaches no icon provider, so the buttons keep the image their layout gives
   * them.
   */
  private static final ButtonSpec zoomInSpec = new ButtonSpec(0,
      R.id.common_map_view_zoom_in_btn, R.id.common_map_view_zoom_in_box);
  private static final ButtonSpec zoomOutSpec = new ButtonSpec(0,
      R.id.common_map_view_zoom_out_btn, R.id.common_map_view_zoom_out_box);
  /**
   * Both groups share the translucent colors and the same button specs; only the layouts differ.
   */
  private static ButtonGroupFactory horizontalLayout = new ButtonGroupFactory(
      R.layout.map_zoom_horizontal_normal, R.layout.map_zoom_horizontal_max,
      FabBinder.FabColors.translucentColors, zoomInSpec, zoomOutSpec);
  private static ButtonGroupFactory verticalLayout = new ButtonGroupFactory(
      R.layout.map_zoom_vertical_normal, R.layout.map_zoom_vertical_max,
      FabBinder.FabColors.translucentColors, zoomInSpec, zoomOutSpec);

  @Nullable
  private final SeekBar seekBar;
  /**
   * Last known zoom value, kept as an absolute level rather than a seek-bar offset.
   */
  private int progress;

  private MapZoomView(@NonNull ButtonGroupFactory factory, @NonNull Ranged host,
      @NonNull ViewGroup container, @NonNull DisplayStyle displayStyle) {
    super(host);
    LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
    final ViewGroup zoomView = (ViewGroup) factory.inflate(layoutInflater, displayStyle);
    // Views already in the container are removed, so a new zoom view replaces any earlier one
    // there.
    container.removeAllViews();
    container.addView(zoomView, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    seekBar = (SeekBar) zoomView.findViewById(R.id.common_map_view_zoom_seekbar);
    if (seekBar != null) {
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // setProgress calls made by the buttons and by setValue also arrive here, with fromUser
          // false, and are ignored so the value is not applied twice.
          if (!fromUser) return;
          // The position is an offset from the range's first value, so convert it back.
          int value = progress;
          RangeChecker rangeChecker = getHost().getScroller();
          if (rangeChecker != null) value += rangeChecker.getRange().getFirst();
          MapZoomView.this.progress = value;
          setValueAnimated(value, false);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
    }

    View zoomInButton = zoomView.findViewById(zoomInSpec.buttonId);
    zoomInButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Example: range (3, 20) and progress 5 give value 6 and seek-bar position 3.
        int value = progress + 1;
        if (!getHost().getScroller().isBeforeMax(value)) return;
        if (seekBar != null) {
          seekBar.setProgress(value - getHost().getScroller().getRange().getFirst());
        }
        setValueAnimated(value, true);
      }
    });
    View zoomOutButton = zoomView.findViewById(zoomOutSpec.buttonId);
    zoomOutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int value = progress - 1;
        // Levels below zero are never requested, whatever the range allows.
        if (value < 0) return;
        if (!getHost().getScroller().isAfterMin(value)) return;
        if (seekBar != null) {
          seekBar.setProgress(value - getHost().getScroller().getRange().getFirst());
        }
        setValueAnimated(value, true);
      }
    });
  }

  public static MapZoomView create(@NonNull Ranged host, @NonNull ViewGroup container) {
    Theme theme = MapButtons.toButtonTheme(MapConfig.getLayerConfig().getMapType());
    MapButtonLayout panPadLayout = MapConfig.getButtonStyleConfig().getButtonLayout();
    ButtonGroupFactory buttonFactory =
        MapButtonLayout.RIGHT == panPadLayout ? verticalLayout : horizontalLayout;
    DisplaySize displaySize = MapConfig.getButtonStyleConfig().getButtonSize();
    return new MapZoomView(buttonFactory, host, container,
        new DisplayStyle(displaySize, theme));
  }

  @Override
  public void setValue(float value) {
    super.setValue(value);
    progress = (int) value;

    // Without a seek bar only progress needs updating.
    if (seekBar == null) return;
    Ranged host = getHost();
    RangeChecker rangeChecker = host.getScroller();
    if (rangeChecker == null) {
      // Without a range the value becomes the seek-bar position directly, and the max is left as
      // it was.
      seekBar.setProgress(progress);
    } else {
      Pair<Integer, Integer> range = rangeChecker.getRange();
      // Example: range (3, 20) and value 10 give max 17 and position 7.
      seekBar.setMax(range.getSecond() - range.getFirst());
      seekBar.setProgress(progress - range.getFirst());
    }
  }
}
