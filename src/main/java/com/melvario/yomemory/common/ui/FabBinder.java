/*
 * Applies a DisplayStyle to a clans-library floating action button: an optional icon, a button
 * size and a pair of normal and pressed colors. The style's size picks mini or normal size, and
 * its theme picks which half of a FabColors set is used. FabColors turns color resources into
 * values once, and two shared sets are built when that nested class is first loaded.
 */
package com.melvario.yomemory.common.ui;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.github.clans.fab.FloatingActionButton;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;

import org.melvario.model.DrawableDescriptor;
import org.melvario.ui.MediaBinder;
import org.melvario.ui.StateBinding;

/** Floating Action Button state/style display binding. */
public class FabBinder extends StateBinding<FloatingActionButton, DisplayStyle> {
  /**
   * When null, apply leaves the button's current image as it is.
   */
  @Nullable
  final IconProvider iconProvider;
  @NonNull
  final FabColors colors;

  public FabBinder(@NonNull FloatingActionButton button, @Nullable IconProvider iconProvider,
      @NonNull FabColors colors) {
    super(button);
    this.iconProvider = iconProvider;
    this.colors = colors;
  }

  @Override
  public void apply(DisplayStyle state) {
    final FloatingActionButton fab = getView();
    // A provider that returns null also keeps the existing image.
    DrawableDescriptor icon = iconProvider == null ? null : iconProvider.getIcon(state);
    if (icon != null) {
      MediaBinder.setImage(fab, icon, 0);
    }
    // Only SMALL maps to the mini size; NORMAL, LARGE and MAX all get the normal size.
    switch (state.displaySize) {
      case SMALL:
        fab.setButtonSize(FloatingActionButton.SIZE_MINI);
        break;
      default:
        fab.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        break;
    }
    switch (state.theme) {
      case LIGHT:
        fab.setColorNormal(colors.lightNormal);
        fab.setColorPressed(colors.lightPressed);
        break;
      case DARK:
        fab.setColorNormal(colors.darkNormal);
        fab.setColorPressed(colors.darkPressed);
        break;
    }
  }

  /**
   * Holds resolved color values, not resource ids, for the light and dark themes.
   */
  public static class FabColors {
    /**
     * Built as soon as FabColors is loaded, so the application object must already be available at
     * that point.
     */
    public static final FabColors translucentColors = new FabColors(YomApp.getApp(),
        R.color.color_translucent10_dark, R.color.color_translucent25_dark,
        R.color.color_translucent25_dark, R.color.color_translucent50_dark);
    public static final FabColors accentColors = new FabColors(YomApp.getApp(),
        R.color.colorAccent, R.color.colorAccentDark, R.color.colorAccent,
        R.color.colorAccentDark);

    final int lightNormal;
    final int lightPressed;
    final int darkNormal;
    final int darkPressed;

    public FabColors(@NonNull Context context, @ColorRes int lightNormalId,
        @ColorRes int lightPressedId, @ColorRes int darkNormalId, @ColorRes int darkPressedId) {
      // Each resource id is turned into a color value here, so later apply calls need no resource
      // lookups.
      this(context.getResources().getColor(lightNormalId),
          context.getResources().getColor(lightPressedId),
          context.getResources().getColor(darkNormalId),
          context.getResources().getColor(darkPressedId));
    }

    public FabColors(int lightNormal, int lightPressed, int darkNormal, int darkPressed) {
      this.lightNormal = lightNormal;
      this.lightPressed = lightPressed;
      this.darkNormal = darkNormal;
      this.darkPressed = darkPressed;
    }
  }
}
