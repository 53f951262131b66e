/*
 * Shared editor for route and track polyline styles on a map settings view. The constructor copies
 * the stored polyline config into a ConfigState. bindEditors wires each row's color box, width
 * text and dashed text to handlers that update that state, write it back through the save methods
 * and call the abstract refresh hooks. Color and width are picked in dialogs targeted at the
 * owner's FragmentController, and the result comes back as a string that is converted into the
 * state field.
 */
package com.melvario.yomemory.common.book.ui.map.layer;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.map.MapConfig;
import com.melvario.yomemory.common.map.config.PolylineConfigHolder;
import com.melvario.yomemory.common.ui.ColorPickDialog;

import org.melvario.model.Message2;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.FragmentView;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.dialog.IntInputDialog;
import org.melvario.util.ObjectUtils;

public abstract class MapConfigEditor<OWNER extends FragmentView<?>> {

  @NonNull
  protected final OWNER owner;

  /**
   * Working copy of the polyline settings; the click handlers edit it, and saveRouteConfig and
   * saveTrackConfig write it back as a whole.
   */
  protected final ConfigState state = new ConfigState();

  public MapConfigEditor(@NonNull final OWNER owner) {
    this.owner = owner;
    final MapConfig.PolylineConfig c = MapConfig.getPolylineConfig();
    state.routeWidth = c.getRouteWidth();
    state.routeColor = c.getRouteColor();
    // The enabled flags hold the dashed setting, and they are written back through setRouteDashed
    // and setTrackDashed.
    state.routeEnabled = c.isRouteDashed();
    state.trackWidth = c.getTrackWidth();
    state.trackColor = c.getTrackColor();
    state.trackEnabled = c.isTrackDashed();
  }

  /**
   * Each editor owns one instance, created in its field initializer; the labels default to the
   * object type names and can be replaced before the rows are bound.
   */
  public class ConfigState {

    protected ConfigState() {
    }

    public int routeColor;

    public int routeWidth;

    public boolean routeEnabled;

    public int trackColor;

    public int trackWidth;

    public boolean trackEnabled;

    @NonNull
    public Message2 routeLabel = Message2.ofResId(R.string.ObjectType_route);

    @NonNull
    public Message2 trackLabel = Message2.ofResId(R.string.ObjectType_track);
  }

  /**
   * Either holder may be null, and then its row gets no listeners. Each handler changes one state
   * field, saves the whole route or track config and then refreshes the shown style.
   */
  protected void bindEditors(@Nullable final PolylineConfigHolder routeConfig,
                             @Nullable final PolylineConfigHolder trackConfig) {
    if (routeConfig != null) {
      routeConfig.view.findViewById(R.id.map_polyline_config_color_box).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          pickRouteColor();
        }
      });
      routeConfig.widthText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          showIntInput(R.string.map_polyline_route_width, state.routeWidth, "EditRouteWidth", new ActivityResultHandler.MainResultHandler() {
            @Override
            protected void onValueSelected(@NonNull final String value) {
              // The current width is passed as the default for toLong, so that is the value kept
              // when the conversion falls back.
              state.routeWidth = (int) ObjectUtils.toLong(value, state.routeWidth);
              saveRouteConfig();
              onRouteConfigChanged();
            }
          });

        }
      });
      routeConfig.dashedText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          // A click flips the dashed flag and saves it at once, so two clicks return it to where
          // it was.
          state.routeEnabled = !state.routeEnabled;
          saveRouteConfig();
          onRouteConfigChanged();
        }
      });
    }
    if (trackConfig != null) {
      trackConfig.view.findViewById(R.id.map_polyline_config_color_box).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          pickTrackColor();
        }
      });
      trackConfig.widthText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          showIntInput(R.string.map_polyline_track_width, state.trackWidth, "EditTrackWidth", new ActivityResultHandler.MainResultHandler() {
            @Override
            protected void onValueSelected(@NonNull final String value) {
              state.trackWidth = (int) ObjectUtils.toLong(value, state.trackWidth);
              saveTrackConfig();
              onTrackConfigChanged();
            }
          });
        }
      });
      trackConfig.dashedText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          state.trackEnabled = !state.trackEnabled;
          saveTrackConfig();
          onTrackConfigChanged();
        }
      });
    }
  }

  protected abstract void onRouteConfigChanged();

  protected void pickRouteColor() {
    // Unlike the width and dashed handlers, the color handler refreshes the style before it saves.
    showColorPicker(R.string.map_polyline_config_pick_route_color, state.routeColor, "RouteColorPick", new ActivityResultHandler.MainResultHandler() {
      @Override
      protected void onValueSelected(@NonNull final String value) {
        state.routeColor = (int) ObjectUtils.toLong(value, state.routeColor);
        onRouteConfigChanged();
        saveRouteConfig();
      }
    });
  }

  /**
   * Reads the config again instead of caching it and writes all three route fields, so any single
   * change also persists the current width and dashed flag.
   */
  protected void saveRouteConfig() {
    final MapConfig.PolylineConfig c = MapConfig.getPolylineConfig();
    c.setRouteColor(state.routeColor);
    c.setRouteWidth(state.routeWidth);
    c.setRouteDashed(state.routeEnabled);
  }

  protected abstract void onTrackConfigChanged();

  protected void pickTrackColor() {
    showColorPicker(R.string.map_polyline_config_pick_track_color, state.trackColor, "TrackColorPick", new ActivityResultHandler.MainResultHandler() {
      @Override
      protected void onValueSelected(@NonNull final String value) {
        state.trackColor = (int) ObjectUtils.toLong(value, state.trackColor);
        onTrackConfigChanged();
        saveTrackConfig();
      }
    });
  }

  protected void saveTrackConfig() {
    final MapConfig.PolylineConfig c = MapConfig.getPolylineConfig();
    c.setTrackColor(state.trackColor);
    c.setTrackWidth(state.trackWidth);
    c.setTrackDashed(state.trackEnabled);
  }

  protected void showColorPicker(final int titleRes, final int oldValue, final String requestName, @NonNull final ActivityResultHandler listener) {
    // Without a controller no dialog opens and the listener is never called, so the state stays as
    // it was.
    final FragmentController controller = (FragmentController) owner.getOwner();
    if (controller == null) {
      return;
    }
    final DialogFragment dialog = new ColorPickDialog();
    final Bundle args = new Bundle();
    args.putString("title", controller.getString(titleRes));
    args.putInt("old_value", oldValue);
    dialog.setArguments(args);
    // The request key joins the page name and the request name, e.g. page P with RouteColorPick
    // gives P.RouteColorPick, so route and track requests get separate codes; the request name is
    // also the dialog tag.
    dialog.setTargetFragment(controller, controller.createRequestCode(controller.getPageName() + '.' + requestName, listener));
    dialog.show(controller.getFragmentManager(), requestName);
  }

  protected void showIntInput(final int titleRes, final int oldValue,
                              final String requestName, @NonNull final ActivityResultHandler listener) {
    final FragmentController controller = (FragmentController) owner.getOwner();
    if (controller == null) {
      return;
    }
    final IntInputDialog dialog = new IntInputDialog();
    final Bundle args = new Bundle();
    args.putString("title", controller.getString(titleRes));
    args.putInt("old_value", oldValue);
    // The dialog receives bounds of 1 and 10 for the width, along with the current value.
    args.putInt("min", 1);
    args.putInt("max", 10);
    dialog.setArguments(args);

    dialog.setTargetFragment(controller, controller.createRequestCode(controller.getPageName() + '.' + requestName, listener));
    dialog.show(controller.getFragmentManager(), requestName);
  }

}
