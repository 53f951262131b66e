/*
 * Inflates views for a given DisplayStyle. ButtonGroupFactory picks a normal or large layout from
 * the style's size, then styles each listed button: clans floating action buttons go through
 * FabBinder, while other views get their icon set and their surrounding box tinted from the theme.
 * ButtonSpec ties a button id and a box id to an optional icon.
 */
package com.melvario.yomemory.common.ui;

import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.github.clans.fab.FloatingActionButton;
import com.melvario.yomemory.R;

import org.melvario.model.DrawableDescriptor;
import org.melvario.ui.MediaBinder;

import java.util.Arrays;
import java.util.List;

/** View factory */
public abstract class ViewFactory {
  public abstract View inflate(@NonNull LayoutInflater inflater, @NonNull DisplayStyle style);

  public static class ButtonGroupFactory extends ViewFactory {
    public final int normalLayout;
    /**
     * Used for LARGE and MAX; SMALL and NORMAL both use normalLayout.
     */
    public final int largeLayout;
    private final FabBinder.FabColors colors;
    private final List<ButtonSpec> buttons;

    public ButtonGroupFactory(@NonNull FabBinder.FabColors colors, int buttonIconRef) {
      // Single-button form using the default map button layouts and ids.
      this(R.layout.map_button_normal, R.layout.map_button_large, colors,
          new ButtonSpec(buttonIconRef, R.id.map_default_button_btn,
              R.id.map_default_button_box));
    }

    public ButtonGroupFactory(int normalLayout, int largeLayout,
        @NonNull FabBinder.FabColors colors, @NonNull ButtonSpec... buttons) {
      this.normalLayout = normalLayout;
      this.largeLayout = largeLayout;
      this.colors = colors;
      // Arrays.asList wraps the varargs array as a fixed-size list.
      this.buttons = Arrays.asList(buttons);
    }

    @Override
    public View inflate(@NonNull LayoutInflater inflater, @NonNull DisplayStyle style) {
      int layoutRef = normalLayout;
      switch (style.displaySize) {
        case LARGE:
        case MAX:
          layoutRef = largeLayout;
          break;
      }
      View result = inflater.inflate(layoutRef, null);
      // A button id not found in the layout yields null, which is not a FloatingActionButton and
      // so takes the else branch.
      for (ButtonSpec button : buttons) {
        final View buttonView = result.findViewById(button.buttonId);
        inflater.getContext().getResources();

        // Only the clans FloatingActionButton type counts here; other views, plain ImageViews
        // included, take the branch below.
        if (FloatingActionButton.class.isInstance(buttonView)) {
          FloatingActionButton fab = (FloatingActionButton) buttonView;
          new FabBinder(fab, button.icon, colors).apply(style);
        } else {
          DrawableDescriptor icon = button.icon == null ? null : button.icon.getIcon(style);
          if (icon != null) {
            // The same button view, cast to ImageView; this branch needs one whenever the spec has
            // an icon.
            ImageView buttonImage = (ImageView) result.findViewById(button.buttonId);
            MediaBinder.setImage(buttonImage, icon, 0);
          }
          View buttonBox = result.findViewById(button.boxId);
          if (buttonBox != null) {
            switch (style.theme) {
              case LIGHT:
                // Boxes get only the normal colors; pressed colors are used by FabBinder alone.
                buttonBox.setBackgroundColor(colors.lightNormal);
                break;
              case DARK:
                buttonBox.setBackgroundColor(colors.darkNormal);
                break;
            }
          }
        }
      }
      return result;
    }


    public static class ButtonSpec {
      @Nullable
      final IconProvider icon;
      final int buttonId;
      final int boxId;

      public ButtonSpec(@DrawableRes final int iconRes,
          @IdRes final int buttonId, @IdRes final int boxId) {
        // A resource of 0 means no icon; otherwise the provider returns the same resource for
        // every style.
        this.icon = iconRes == 0 ? null : new IconProvider() {
          @NonNull
          @Override
          public DrawableDescriptor getIcon(@NonNull DisplayStyle style) {
            return DrawableDescriptor.fromResource(iconRes);
          }
        };
        this.buttonId = buttonId;
        this.boxId = boxId;
      }
    }
  }
}
