/*
 * Connects the app's map layer model to an AMap map. The build* helpers turn marker, text and
 * styled-line items into AMap option objects wrapped in Items entries. createLayerEngine later
 * adds those options to the map and wraps the resulting AMap object in an OverlayWrappers class,
 * whose enable and reset calls toggle its visibility or remove it. Every position passes through
 * toLatLng, which converts app coordinates with GpsUtil.toChina, while toGeoPoint and
 * currentMapState convert map coordinates back with GpsUtil.toWorld. The user location is drawn
 * either as an own marker rebuilt on each update or, when a debugger was connected at
 * construction, through the AMap location layer set up by setLocationMode.
 */
package com.melvario.yomemory.common.map.amap;

import android.content.Context;
import android.os.Debug;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.Text;
import com.amap.api.maps.model.TextOptions;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.map.ConfigItem;
import com.melvario.yomemory.common.map.MapLayerItem;
import com.melvario.yomemory.common.map.MapOverlayFactory;
import com.melvario.yomemory.common.map.layer.StyledLayerItem;
import com.melvario.yomemory.common.map.layer.TextItem;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.TimedMapPosition;
import com.melvario.yomemory.common.ui.MapOptions;

import org.melvario.location.GeoPoint2;
import org.melvario.location.GpsUtil;
import org.melvario.location.Position2D;
import org.melvario.location.ProviderLocation;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DrawableFactory;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

public class AMapLayer extends MapOverlayFactory<LatLng, AMap> {

    @NonNull
    private final AMap map;
    /**
     * Only assigned in the debugger branch of setLocationMode, and updateLocation in that branch
     * writes the icon into it, so the mode must be set before the first location update.
     */
    private MyLocationStyle locationStyle;

    /**
     * Last mode passed to setLocationMode; updateLocation reads it so that a marker rebuilt while
     * DISABLE is active starts out hidden.
     */
    private LocationMode mode = LocationMode.DISABLE;
    /**
     * Own user-location marker, replaced on every updateLocation; it is null until the first
     * update, so setLocationMode can only change its visibility once one exists.
     */
    private Marker marker;
    private MarkerOptions markerOptions;
    // With a debugger attached the built-in location layer is used instead of an own marker.
    private boolean debuggerAttached = Debug.isDebuggerConnected();

    public AMapLayer(@NonNull AMap map) {
        this.map = map;
    }

    /**
     * Builds a PolylineItem from the styled item and returns null when it has fewer than two
     * points.
     */
    @Nullable
    @Override
    protected MapLayerItem createMarkerOverlay(int i, @NonNull StyledLayerItem styledItem,
                                               boolean isDynamic) {
        return buildPolylineItem(i, styledItem, isDynamic);
    }

    /**
     * Builds a TextItem whose TextOptions carry the converted position and the text styling.
     */
    @Override
    protected MapLayerItem createTrackOverlay(int i, @NonNull TextItem textItem,
                                              boolean isDynamic) {
        return buildTextItem(i, textItem, isDynamic);
    }

    /**
     * Builds a MarkerItem whose MarkerOptions carry the converted position and the resolved icon.
     */
    @Override
    protected MapLayerItem createBaseOverlay(@NonNull Context context, int i,
                                             @NonNull MarkerLayerItem markerItem,
                                             boolean isDynamic) {
        return buildMarkerItem(context, i, markerItem, isDynamic);
    }

    /**
     * Picks the AMap add call from the Items subclass that a build* helper produced, and casts
     * data to the matching options type. Each branch copies visibility and z-index from the item
     * onto the new object and returns a wrapper keyed by the layer id. Any other item type adds
     * nothing and returns null.
     */
    @Nullable
    @Override
    public ConfigItem createLayerEngine(@NonNull Context context,
                                        @NonNull MapLayerItem<?, ?> layerItem) {
        if (Items.TextItem.class.isInstance(layerItem)) {
            final Text text = map.addText((TextOptions) layerItem.data);
            // Text and marker objects store the layer id as their attached object, so it can be
            // read back from the AMap object; polylines are not tagged this way.
            text.setObject(layerItem.getLayerId());
            text.setVisible(layerItem.visible);
            text.setZIndex(layerItem.zIndex);
            return new OverlayWrappers.TextOverlay(layerItem.getLayerId(), text);
        }

        if (Items.MarkerItem.class.isInstance(layerItem)) {
            final Marker marker = map.addMarker((MarkerOptions) layerItem.data);
            marker.setObject(layerItem.getLayerId());
            marker.setVisible(layerItem.visible);
            marker.setZIndex(layerItem.zIndex);
            return new OverlayWrappers.MarkerOverlay(layerItem.getLayerId(), marker);
        }

        if (Items.PolylineItem.class.isInstance(layerItem)) {
            final Polyline polyline = map.addPolyline((PolylineOptions) layerItem.data);
            polyline.setVisible(layerItem.visible);
            polyline.setZIndex(layerItem.zIndex);
            return new OverlayWrappers.PolylineOverlay(layerItem.getLayerId(), polyline);
        }

        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Without a debugger, only the own marker's visibility follows the mode, and it is hidden for
     * DISABLE. With a debugger, the built-in location layer is enabled for every mode except
     * DISABLE. A fresh MyLocationStyle is built on each call, so an icon set earlier by
     * updateLocation is lost until the next update.
     */
    @Override
    public void setLocationMode(@NonNull final LocationMode locationMode) {
        mode = locationMode;
        if (!debuggerAttached) {
            if (null != marker) {
                marker.setVisible(LocationMode.DISABLE != mode);
            }
        } else {
            locationStyle = new MyLocationStyle();
            locationStyle.interval(5000);

            map.setMyLocationEnabled(LocationMode.DISABLE != locationMode);

            // Each mode selects an AMap location type constant; SHOW and any unlisted mode,
            // DISABLE included, both use 0.
            if (LocationMode.SHOW == locationMode) {
                locationStyle.myLocationType(0);
            } else if (LocationMode.FOLLOWING == locationMode) {
                locationStyle.myLocationType(4);
            } else if (LocationMode.COMPASS == locationMode) {
                locationStyle.myLocationType(3);
            } else if (LocationMode.UPDATE == locationMode) {
                locationStyle.myLocationType(5);
            } else {
                locationStyle.myLocationType(0);
            }

            map.setMyLocationStyle(locationStyle);
        }
    }

    /**
     * Without a debugger, the old marker is replaced by a new non-draggable one at the converted
     * position, anchored at the icon's centre (0.5, 0.5), and its visibility follows the current
     * mode. With a debugger, only the icon of the location style is replaced.
     */
    @Override
    public void updateLocation(@NonNull Context context, @NonNull ProviderLocation location,
                               @NonNull DrawableDescriptor userIcon) {
        if (!debuggerAttached) {
            final LatLng position = toLatLng(location);

            markerOptions = new MarkerOptions().position(position).icon(
                    toBitmapDescriptor(context, userIcon)).draggable(false);
            // The very large z-index draws the user marker above any overlay that has a smaller
            // z-index.
            markerOptions.zIndex(99000000f);
            markerOptions.anchor(0.5f, 0.5f);

            // Removing the old marker before adding the new one keeps a single user marker on the
            // map; otherwise each update would leave a stale marker behind.
            if (null != marker) {
                marker.remove();
            }
            marker = map.addMarker(markerOptions);
            marker.setVisible(LocationMode.DISABLE != mode);
        } else {
            BitmapDescriptor bitmapDescriptor =
                    toBitmapDescriptor(context, userIcon);
            locationStyle.myLocationIcon(bitmapDescriptor);
            map.setMyLocationStyle(locationStyle);
        }
    }

    /**
     * Matches exact descriptor classes with getClass(), so a subclass of one of the four known
     * types is not matched. It falls through to the generic path, which loads a Bitmap through
     * DrawableFactory and passes R.drawable.app_missing along.
     */
    private static BitmapDescriptor toBitmapDescriptor(@NonNull Context context,
                                                         @NonNull DrawableDescriptor descriptor) {
        if (DrawableDescriptor.ResourceDescriptor.class == descriptor.getClass()) {
            return BitmapDescriptorFactory.fromResource(
                    ObjectUtils.cast(DrawableDescriptor.ResourceDescriptor.class, descriptor).getResId());
        }

        if (DrawableDescriptor.AssetDescriptor.class == descriptor.getClass()) {
            return BitmapDescriptorFactory.fromAsset(
                    ObjectUtils.cast(DrawableDescriptor.AssetDescriptor.class, descriptor).getPath());
        }

        if (DrawableDescriptor.FileDescriptor.class == descriptor.getClass()) {
            return BitmapDescriptorFactory
                    .fromPath(ObjectUtils.cast(DrawableDescriptor.FileDescriptor.class, descriptor).getPath());
        }

        if (DrawableDescriptor.BitmapDescriptor2.class == descriptor.getClass()) {
            return BitmapDescriptorFactory.fromBitmap(
                    ObjectUtils.cast(DrawableDescriptor.BitmapDescriptor2.class, descriptor).getBitmap());
        }

        return BitmapDescriptorFactory
                .fromBitmap(DrawableFactory.loadBitmap(context, descriptor, R.drawable.app_missing));
    }

    /**
     * Every position handed to AMap goes through this conversion; toGeoPoint applies
     * GpsUtil.toWorld for the opposite direction.
     */
    public LatLng toLatLng(@NonNull GeoPoint2 geoPoint) {
        return toLatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    LatLng toLatLng(double lat, double lng) {
        GeoPoint2 china = GpsUtil.toChina(lat, lng);
        return new LatLng(china.getLatitude(), china.getLongitude());
    }

    public GeoPoint2 toGeoPoint(@NonNull LatLng latLng) {
        return GpsUtil.toWorld(latLng.latitude, latLng.longitude);
    }

    /**
     * The visible bounds are converted back to app coordinates before the MapBound is built. The
     * camera target is converted back the same way.
     */
    @NonNull
    public TimedMapPosition currentMapState(AMap map) {
        // Reads the camera and the visible region of the map passed in, which can differ from the
        // map this layer was built with.
        final CameraPosition position = map.getCameraPosition();

        final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

        final GeoPoint2 northeast = toGeoPoint(bounds.northeast);
        final GeoPoint2 southwest = toGeoPoint(bounds.southwest);
        final GeoPoint2 target = toGeoPoint(position.target);

        final MapBound.MapBoundBuilder builder = new MapBound.MapBoundBuilder();
        // The builder takes longitude first, while Position2D below takes latitude first.
        // Including both corners spans the whole visible rectangle.
        builder.includeLonLat(southwest.getLongitude(), southwest.getLatitude())
                .includeLonLat(northeast.getLongitude(), northeast.getLatitude());

        return new TimedMapPosition(
                new Position2D(target.getLatitude(), target.getLongitude()), position.zoom,
                builder.build());
    }

    @Override
    public void refresh() {
        // Removes every overlay from the map, including the own user-location marker.
        map.clear();
    }


    /**
     * Selected marker items become draggable; all others stay fixed.
     */
    private MarkerOptions buildMarkerOptions(@NonNull Context context,
                                             @NonNull MarkerLayerItem markerItem) {
        final LatLng position = toLatLng(markerItem.getPosition());
        final BitmapDescriptor bitmapDescriptor = toBitmapDescriptor(context, markerItem.getIcon());
        return new MarkerOptions()
                .position(position)
                .icon(bitmapDescriptor)
                .draggable(markerItem.isSelected());
    }

    protected Items.MarkerItem buildMarkerItem(@NonNull Context context, int index,
                                               @NonNull MarkerLayerItem markerItem,
                                               boolean isDynamic) {
        return new Items.MarkerItem(index, markerItem, buildMarkerOptions(context, markerItem),
                                    isDynamic);
    }

    /**
     * The text size is truncated to int for the font size, so 14.7 becomes 14.
     */
    protected Items.TextItem buildTextItem(int index, @NonNull TextItem textItem,
                                           boolean isDynamic) {
        final LatLng position = toLatLng(textItem.getPosition());
        return new Items.TextItem(index, textItem,
                                  new TextOptions()
                .position(position)
                .text(textItem.getText())
                .backgroundColor(textItem.getBackgroundColor())
                .fontSize((int) textItem.getTextSize())
                .fontColor(textItem.getTextColor()), isDynamic);
    }

    /**
     * Points are converted one by one with toLatLng into an array in the item's own order. The
     * colour comes from the style's map id, and a value of 0 falls back to MapOptions.defaultId().
     * The width comes from getMapStyle().
     */
    @Nullable
    protected Items.PolylineItem buildPolylineItem(int index,
                                                   @NonNull StyledLayerItem styledItem,
                                                   boolean isDynamic) {
        //at least two point.
        if (styledItem.size() <= 1) {
            return null;
        }

        final LatLng[] minutiae = new LatLng[styledItem.size()];
        for (int i = 0, styledItemSize = styledItem.size(); i < styledItemSize; i++) {
            minutiae[i] = toLatLng(styledItem.getLatitude(i), styledItem.getLongitude(i));
        }

        final MapOptions style = styledItem.getStyle();
        final PolylineOptions options = new PolylineOptions()
                .add(minutiae)
                .color(style.getMapId() == 0 ? MapOptions.defaultId() : style.getMapId())
                .width(style.getMapStyle());

        // Any paddings turn the line dotted and double its width, so a style width of 5 becomes
        // 10.
        if (!CollectionUtils.isEmpty(styledItem.getStyle().getPaddings())) {
            options.setDottedLine(true);
            options.width(style.getMapStyle() * 2);
        }

        return new Items.PolylineItem(index, styledItem, options, isDynamic);
    }

    /**
     * Each wrapper maps the ConfigItem contract onto one AMap object: the enabled state is the
     * object's visibility, and reset removes the object from the map. The three wrappers differ
     * only in their ConfigItem base class and the wrapped type.
     */
    private static class OverlayWrappers {
        public static class TextOverlay extends ConfigItem.NumberItem<Text> {
            private TextOverlay(String key, Text text) {
                super(key, text);
            }

            @Override
            public void reset() {
                value.remove();
            }

            @Override
            public boolean isEnabled() {
                return value.isVisible();
            }

            @Override
            public void setEnabled(boolean enabled) {
                value.setVisible(enabled);
            }
        }

        public static class MarkerOverlay extends ConfigItem.ToggleItem<Marker> {
            private MarkerOverlay(String key, Marker marker) {
                super(key, marker);
            }

            @Override
            public void reset() {
                value.remove();
            }

            @Override
            public boolean isEnabled() {
                return value.isVisible();
            }

            @Override
            public void setEnabled(boolean enabled) {
                value.setVisible(enabled);
            }
        }

        public static class PolylineOverlay extends ConfigItem.ChoiceItem<Polyline> {
            private PolylineOverlay(String key, Polyline polyline) {
                super(key, polyline);
            }

            @Override
            public void reset() {
                value.remove();
            }

            @Override
            public boolean isEnabled() {
                return value.isVisible();
            }

            @Override
            public void setEnabled(boolean enabled) {
                value.setVisible(enabled);
            }
        }
    }

    /**
     * Typed entries that pair a source item with the AMap options built for it; createLayerEngine
     * uses their class to choose which add call to make.
     */
    private interface Items {
        class TextItem
                extends MapLayerItem.TextEntry<TextOptions> {
            protected TextItem(int overlayId,
                               @NonNull com.melvario.yomemory.common.map.layer.TextItem payload,
                               TextOptions data, boolean isDynamic) {
                super(overlayId, payload, data, isDynamic);
            }
        }

        class MarkerItem
                extends MapLayerItem.MarkerEntry<MarkerOptions> {
            protected MarkerItem(int overlayId, @NonNull MarkerLayerItem payload, MarkerOptions data,
                                 boolean isDynamic) {
                super(overlayId, payload, data, isDynamic);
            }
        }

        class PolylineItem
                extends MapLayerItem.StyledEntry<PolylineOptions> {
            protected PolylineItem(int overlayId, @NonNull StyledLayerItem payload,
                                   PolylineOptions data, boolean isDynamic) {
                super(overlayId, payload, data, isDynamic);
            }
        }
    }
}
