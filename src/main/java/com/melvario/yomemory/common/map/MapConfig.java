/*
 * Central access to the map screen's persisted settings. Every preference here is read and written
 * through the settings store scoped to the "map" category, using getSetting and setSetting. Nested
 * config classes group related preferences (polylines, the external map app, button style,
 * layers), and each is reached through one static instance returned by the MapConfig accessors;
 * their getters and setters just forward their Pref to those two helpers. Some defaults are
 * computed when their class first loads, from app resources or the layer registry, so those must
 * be ready before the class is first used.
 */
package com.melvario.yomemory.common.map;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.config.SwitchSetting.ScopedSwitchSetting;
import com.melvario.yomemory.common.map.jump.MapMoveType;
import com.melvario.yomemory.common.map.layer.base.MapLayerRegistry;
import com.melvario.yomemory.common.map.layer.base.MapLayerType;
import com.melvario.yomemory.common.map.position.MapButtonLayout;
import com.melvario.yomemory.common.ui.DisplaySize;
import com.melvario.yomemory.common.util.SettingsStore;
import com.melvario.yomemory.common.util.SettingsStore.Pref;
import com.melvario.yomemory.common.util.SettingsStore.Pref.BooleanPref;
import com.melvario.yomemory.common.util.SettingsStore.Pref.IntPref;
import com.melvario.yomemory.common.util.SettingsStore.TangramId;

/**
 * Map configs.
 */
public class MapConfig {

    /**
     * Category key under which all preferences of this class are stored; the get and set helpers
     * below always use it.
     */
    public static final TangramId mapCategory = new TangramId("map");
    @NonNull
    public static final DisplaySize defaultButtonSize = DisplaySize.NORMAL;

    public static final Pref<Boolean> autoLock =
            new BooleanPref("LockTab", "AutoLock", false);
    public static final Pref<Boolean> showHint =
            new BooleanPref("LockTab", "ShowHint", true);
    /**
     * Uses the Google provider's code as its group, so it stays tied to
     * MapProvider.GOOGLE.getCode().
     */
    public static final Pref<Boolean> googleEnabled =
            new BooleanPref(MapProvider.GOOGLE.getCode(), "enable", true);
    public static final Pref<Boolean> clusterEnabled =
            new BooleanPref("cluster", "enable", false);
    public static final Pref<Boolean> allDataEnabled =
            new BooleanPref("all_data", "enable", false);
    public static final Pref<Boolean> multiBookIconNewest =
            new BooleanPref("MultiBookIcon", "newest", true);

    /**
     * Looks up the category's settings on every call and does no caching here, so a value written
     * through setSetting is what the next get sees.
     */
    public static <T> T getSetting(@NonNull final Pref<T> key) {
        return SettingsStore.getTangramSettings(mapCategory).get(key);
    }

    public static <T> void setSetting(@NonNull final Pref<T> key, final T value) {
        SettingsStore.getTangramSettings(mapCategory).set(key, value);
    }

    /**
     * Returns a new wrapper on every call, bound to the map category and the given scope
     * preference.
     */
    @NonNull
    public static ScopedSwitchSetting getScopedSetting(@NonNull final Pref scope) {
        return new ScopedSwitchSetting(mapCategory, scope);
    }

    @NonNull
    public static LayerConfig getLayerConfig() {
        return LayerConfig.instance;
    }

    @NonNull
    public static OuterMapConfig getOuterMapConfig() {
        return OuterMapConfig.instance;
    }

    /**
     * The nested config accessors return shared static instances; callers do not create their own.
     */
    public static ButtonStyleConfig getButtonStyleConfig() {
        return ButtonStyleConfig.instance;
    }

    public static PolylineConfig getPolylineConfig() {
        return PolylineConfig.instance;
    }

    /**
     * Polyline config.
     */
    public static class PolylineConfig {
        public static final IntPref routeWidth =
                new IntPref("PolylineConfig", "RouteWidth", 6);
        /**
         * The default color is read from app resources when PolylineConfig first loads, so
         * YomApp.getApp() must already be available at that point.
         */
        public static final IntPref routeColor =
                new IntPref("PolylineConfig", "RouteColor", YomApp.getApp().getResources().getColor(R.color.map_route_color));
        public static final BooleanPref routeDashed =
                new BooleanPref("PolylineConfig", "RouteDashed", true);
        public static final IntPref trackWidth =
                new IntPref("PolylineConfig", "TrackWidth", 3);
        public static final IntPref trackColor =
                new IntPref("PolylineConfig", "TrackColor", YomApp.getApp().getResources().getColor(R.color.map_track_color));
        public static final BooleanPref trackDashed =
                new BooleanPref("PolylineConfig", "TrackDashed", false);
        private static final PolylineConfig instance = new PolylineConfig();

        /**
         * Converts a stored width to a display value by doubling it; for example, the default
         * route width 6 gives 12f and the track width 3 gives 6f.
         */
        public static float toDp(final int width) {
            return width * 2;
        }

        public int getRouteWidth() {
            return getSetting(routeWidth);
        }

        public void setRouteWidth(final int width) {
            setSetting(routeWidth, width);
        }

        public boolean isRouteDashed() {
            return getSetting(routeDashed);
        }

        public void setRouteDashed(final boolean dashed) {
            setSetting(routeDashed, dashed);
        }

        public int getRouteColor() {
            return getSetting(routeColor);
        }

        public void setRouteColor(final int routeColor) {
            // The parameter shadows the static Pref field, so the field is reached through this;
            // without it, the int would be passed as the key.
            setSetting(this.routeColor, routeColor);
        }

        public int getTrackWidth() {
            return getSetting(trackWidth);
        }

        public void setTrackWidth(final int width) {
            setSetting(trackWidth, width);
        }

        public int getTrackColor() {
            return getSetting(trackColor);
        }

        public void setTrackColor(final int trackColor) {
            setSetting(this.trackColor, trackColor);
        }

        public boolean isTrackDashed() {
            return getSetting(trackDashed);
        }

        public void setTrackDashed(final boolean dashed) {
            setSetting(trackDashed, dashed);
        }
    }

    public static class OuterMapConfig {
        /**
         * Preferences for the external map app, defaulting to the Baidu provider and bike
         * movement.
         */
        public static final Pref.EnumPref<MapProvider> mapType =
                new Pref.EnumPref<>("OuterMapConfig",
                        "MapType", MapProvider.BAIDU);

        public static final Pref.EnumPref<MapMoveType> moveType =
                new Pref.EnumPref<>("OuterMapConfig", "MoveType", MapMoveType.BIKE);

        private static final OuterMapConfig instance = new OuterMapConfig();

        @NonNull
        public MapProvider getMapType() {
            return getSetting(mapType);
        }

        public void setMapType(@NonNull final MapProvider mapType) {
            setSetting(OuterMapConfig.mapType, mapType);
        }

        @NonNull
        public MapMoveType getMoveType() {
            return getSetting(moveType);
        }

        public void setMoveType(@NonNull final MapMoveType moveType) {
            setSetting(OuterMapConfig.moveType, moveType);
        }
    }

    /**
     * Config about button style.
     */
    public static class ButtonStyleConfig {
        public static final Pref.EnumPref<DisplaySize> buttonSize =
                new Pref.EnumPref<>("ButtonStyle",
                        "ButtonSize", defaultButtonSize);
        @NonNull
        public static final Pref.EnumPref<MapButtonLayout> buttonLayout =
                new Pref.EnumPref<>("ButtonStyle",
                        "ButtonLayout", MapButtonLayout.DEFAULT);

        private static final ButtonStyleConfig instance = new ButtonStyleConfig();

        /**
         * Package-private, so only code in this package can create extra instances beside the
         * shared one.
         */
        ButtonStyleConfig() {

        }

        @NonNull
        public DisplaySize getButtonSize() {
            return getSetting(buttonSize);
        }

        public void setButtonSize(@NonNull final DisplaySize size) {
            setSetting(buttonSize, size);
        }

        @NonNull
        public MapButtonLayout getButtonLayout() {
            return getSetting(buttonLayout);
        }

        public void setButtonLayout(@NonNull final MapButtonLayout layout) {
            setSetting(buttonLayout, layout);
        }
    }

    /**
     * Layer configs.
     */
    public static class LayerConfig {

        /**
         * The default is the first type of the first group in the layer registry, evaluated once
         * when LayerConfig loads; the registry needs at least one group holding at least one type,
         * or loading LayerConfig throws.
         */
        public static final Pref.EnumPref<MapLayerType> mapType =
                new Pref.EnumPref<>("LayerConfig",
                        "MapType",
                        MapLayerRegistry.getInstance().getGroups().get(0).getTypes().get(0));

        public static final Pref.EnumPref<MapProvider> mapEngine =
                new Pref.EnumPref<>("LayerConfig",
                        "MapEngine", MapProvider.OSM);

        /**
         * Created during class loading, after mapType and mapEngine are set up, since static
         * fields initialize in order.
         */
        private static final LayerConfig instance = new LayerConfig();

        private LayerConfig() {

        }

        @NonNull
        public MapLayerType getMapType() {
            return getSetting(mapType);
        }

        public void setMapType(@NonNull final MapLayerType ext) {
            setSetting(mapType, ext);
        }

        @NonNull
        public MapProvider getMapEngine() {
            return getSetting(mapEngine);
        }

        public void setMapEngine(@NonNull final MapProvider engine) {
            setSetting(mapEngine, engine);
        }

    }
}
