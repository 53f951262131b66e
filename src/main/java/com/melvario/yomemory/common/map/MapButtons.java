/*
 * Creates the floating map buttons and places each into its own box view inside a parent layout.
 * Every button is styled at creation time from the current MapConfig button size and a light or
 * dark theme derived from the selected map layer type. Each box is emptied before the new view
 * goes in, so calling a create method again replaces that button instead of stacking a second one.
 */
package com.melvario.yomemory.common.map;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.map.layer.base.MapLayerType;
import com.melvario.yomemory.common.ui.DisplaySize;
import com.melvario.yomemory.common.ui.DisplayStyle;
import com.melvario.yomemory.common.ui.FabBinder.FabColors;
import com.melvario.yomemory.common.ui.MapZoomView;
import com.melvario.yomemory.common.ui.Ranged;
import com.melvario.yomemory.common.ui.Theme;
import com.melvario.yomemory.common.ui.ViewFactory.ButtonGroupFactory;

/**
 * Map buttons.
 */
public class MapButtons {

    /**
     * Shared per-button factories that pair a color set with an icon resource; they are created
     * once and reused for every inflation.
     */
    private static ButtonGroupFactory groundButtonStyle = new ButtonGroupFactory(FabColors.translucentColors,
            R.drawable.ic_layers_white_24dp);
    private static ButtonGroupFactory lockButtonStyle = new ButtonGroupFactory(FabColors.translucentColors, 0);
    private static ButtonGroupFactory locateButtonStyle = new ButtonGroupFactory(FabColors.translucentColors,
            R.drawable.ic_my_location_white_24dp);
    private static ButtonGroupFactory filterButtonStyle = new ButtonGroupFactory(FabColors.accentColors,
            R.drawable.ic_filter_white_24dp);

    /**
     * Empties the zoom box before building, so repeated calls leave exactly one zoom control; the
     * parent must contain the zoom box view.
     */
    public static MapZoomView addZoomControl(@NonNull final Ranged map, @NonNull final ViewGroup parent) {
        final ViewGroup zoomBox = (ViewGroup) parent.findViewById(R.id.map_common_zoom_box);
        zoomBox.removeAllViews();
        return MapZoomView.create(map, zoomBox);
    }

    @NonNull
    public static View createLockButton(@NonNull final View parent) {
        return addButton(parent, R.id.map_btn_lock_box, lockButtonStyle);
    }

    public static View createLocateButton(@NonNull final View parent) {
        return addButton(parent, R.id.map_btn_locate_box, locateButtonStyle);
    }

    public static View createFilterButton(@NonNull final View parent) {
        return addButton(parent, R.id.map_btn_filter_box, filterButtonStyle);
    }

    public static View createGroundButton(@NonNull final View parent) {
        return addButton(parent, R.id.map_btn_ground_box, groundButtonStyle);
    }

    /**
     * Satellite and terrain backgrounds get dark buttons and every other layer type gets light
     * ones; for example, a TERRAIN type returns Theme.DARK.
     */
    public static Theme toButtonTheme(@NonNull final MapLayerType type) {
        switch (type.getType()) {
            case SATELLITE:
            case TERRAIN:
                return Theme.DARK;
            default:
                return Theme.LIGHT;
        }
    }

    /**
     * Size and theme are read from MapConfig on every call, so buttons built after a settings
     * change pick up the new style. The parent must contain a view with boxId; the returned child
     * is the inflated button, not the box.
     */
    private static View addButton(@NonNull final View parent, final int boxId,
                                  @NonNull final ButtonGroupFactory button) {
        @NonNull final DisplaySize size = MapConfig.getButtonStyleConfig().getButtonSize();
        @NonNull final Theme theme = toButtonTheme(MapConfig.getLayerConfig().getMapType());

        final View child = button
                .inflate(LayoutInflater.from(parent.getContext()), new DisplayStyle(size, theme));

        // The box is cleared and the child is sized to fill it, so the button's size comes from
        // the box in the chosen layout.
        final ViewGroup box = (ViewGroup) parent.findViewById(boxId);
        box.removeAllViews();
        box.addView(child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return child;
    }
}
