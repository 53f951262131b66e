/*
 * Turns the app's marker, polyline and text layer items into Baidu map overlays and draws the
 * device location on a BaiduMap. The create methods convert GeoPoint2 positions through GpsUtil
 * into Baidu LatLng values. They wrap the resulting OverlayOptions together with an order and a
 * visibility flag. createLayerEngine later adds those options to the map, tags the overlay with
 * its layer id and returns a ConfigItem that shows, hides or removes it. updateLocation stores the
 * latest location data with its marker configuration, setLocationMode reapplies both when the mode
 * changes, and toMapState converts a Baidu MapStatus back into world coordinates.
 */
package com.melvario.yomemory.common.map.baidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Text;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;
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

import java.util.ArrayList;
import java.util.List;

import org.melvario.location.GeoPoint2;
import org.melvario.location.GpsUtil;
import org.melvario.location.ProviderLocation;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DrawableFactory;
import org.melvario.util.BitmapUtils;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

public class BaiduMapLayer extends MapOverlayFactory<LatLng, MapStatus> {

    @NonNull
    private final BaiduMap    baiduMap;
    /**
     * Holds the last location built by updateLocation. It stays null until a non-null location
     * arrives, and setLocationMode checks it before reapplying anything.
     */
    private MyLocationData    locationData;
    /**
     * Set in the same updateLocation call as locationData, so it is non-null whenever locationData
     * is; setLocationMode relies on this when it reads customMarker.
     */
    private MyLocationConfiguration locationConfig;
    /**
     * Starts as DISABLE, so the my-location layer stays off until setLocationMode picks another
     * mode.
     */
    private LocationMode locationMode = LocationMode.DISABLE;

    /**
     * Picks the Baidu factory by the descriptor's exact runtime class, so a subclass of one of the
     * four listed types does not match and goes to the generic path. That path loads the bitmap
     * through DrawableFactory with R.drawable.app_missing as the fallback resource.
     */
    @NonNull
    private static BitmapDescriptor toBitmapDescriptor(@NonNull final Context context,
            @NonNull final DrawableDescriptor desc) {
        if (DrawableDescriptor.ResourceDescriptor.class == desc.getClass()) {
            final DrawableDescriptor.ResourceDescriptor res = ObjectUtils
                    .cast(DrawableDescriptor.ResourceDescriptor.class, desc);
            return BitmapDescriptorFactory.fromResource(res.getResId());
        } else if (DrawableDescriptor.AssetDescriptor.class == desc.getClass()) {
            final DrawableDescriptor.AssetDescriptor assets = ObjectUtils
                    .cast(DrawableDescriptor.AssetDescriptor.class, desc);
            return BitmapDescriptorFactory.fromAsset(assets.getPath());
        } else if (DrawableDescriptor.FileDescriptor.class == desc.getClass()) {
            final DrawableDescriptor.FileDescriptor file = ObjectUtils
                    .cast(DrawableDescriptor.FileDescriptor.class, desc);
            return BitmapDescriptorFactory.fromPath(file.getPath());
        } else if (DrawableDescriptor.BitmapDescriptor2.class == desc.getClass()) {
            final DrawableDescriptor.BitmapDescriptor2 bmp = ObjectUtils
                    .cast(DrawableDescriptor.BitmapDescriptor2.class, desc);
            return BitmapDescriptorFactory.fromBitmap(bmp.getBitmap());
        }
        final Bitmap bitmap = DrawableFactory.loadBitmap(context, desc, R.drawable.app_missing);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Loads the location marker, falling back to ic_place_current_36dp, and passes half its width
     * to BitmapUtils.scaleToAtLeast; a 72-pixel-wide icon gives 36.
     */
    @NonNull
    private static BitmapDescriptor createLocationIcon(@NonNull final Context context,
            @NonNull final DrawableDescriptor desc) {
        final Bitmap icon = DrawableFactory.loadBitmap(context, desc, R.drawable.ic_place_current_36dp);
        final int width = icon.getWidth() / 2;
        return BitmapDescriptorFactory.fromBitmap(BitmapUtils.scaleToAtLeast(icon, width));
    }

    public LatLng toLatLng(final GeoPoint2 point) {
        return gpsToLatLng(point.getLatitude(), point.getLongitude());
    }

    /**
     * Converts with GpsUtil.toBaiduFromChina. createPolyline calls this directly with raw latitude
     * and longitude, and toLatLng reaches it from a GeoPoint2.
     */
    LatLng gpsToLatLng(final double lat, final double lng) {
        final GeoPoint2 g = GpsUtil.toBaiduFromChina(lat, lng);
        return new LatLng(g.getLatitude(), g.getLongitude());
    }

    /**
     * Goes the other way with GpsUtil.fromBaiduToWorld, and toMapState uses it for every point it
     * reads back from the map.
     */
    public GeoPoint2 toGeoPoint(@NonNull final LatLng latLng) {
        return GpsUtil.fromBaiduToWorld(latLng.latitude, latLng.longitude);
    }

    /**
     * Copies the southwest corner, the northeast corner and the target into fresh LatLng values
     * and converts each one to world coordinates. The zoom is kept unchanged, giving a position
     * together with its visible bound.
     */
    @NonNull
    public TimedMapPosition toMapState(final MapStatus status) {
        final GeoPoint2 southwest = toGeoPoint(new LatLng(status.bound.southwest.latitude, status.bound.southwest.longitude));
        final GeoPoint2 northeast = toGeoPoint(new LatLng(status.bound.northeast.latitude, status.bound.northeast.longitude));
        final MapBound lastBound = new MapBound(southwest, northeast);
        final GeoPoint2 target = toGeoPoint(new LatLng(status.target.latitude, status.target.longitude));

        return new TimedMapPosition(target, status.zoom, lastBound);
    }

    /**
     * Track overlays are built by createText, base overlays by createMarker and marker overlays by
     * createPolyline. The marker case can therefore return null for a path with fewer than two
     * points.
     */
    @Override
    protected MapLayerItem createTrackOverlay(int order, @NonNull TextItem layerItem, boolean visible) {
        return createText(order, layerItem, visible);
    }

    @Override
    protected MapLayerItem createBaseOverlay(@NonNull Context context, int order, @NonNull MarkerLayerItem layerItem, boolean visible) {
        return createMarker(context, order, layerItem, visible);
    }

    @Override
    @Nullable
    protected MapLayerItem createMarkerOverlay(int order, @NonNull StyledLayerItem layerItem, boolean visible) {
        return createPolyline(order, layerItem, visible);
    }

    /**
     * This factory always reports itself as not enabled.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Package-private, so only code in this package builds one around an existing BaiduMap.
     */
    BaiduMapLayer(@NonNull BaiduMap map) {
        this.baiduMap = map;
    }

    /**
     * Removes every overlay from the map at once, including those added through createLayerEngine.
     */
    @Override
    public void refresh() {
        baiduMap.clear();
    }

    @Override
    @Nullable
    public ConfigItem createLayerEngine(@NonNull final Context context, @NonNull final MapLayerItem<?, ?> layerItem) {

        // The layer id goes into the overlay's extra-info Bundle under MAP_LAYER_ITEM_ID, so the
        // overlay on the map carries its layer id.
        final Bundle bundle = new Bundle();
        bundle.putString("MAP_LAYER_ITEM_ID", layerItem.getLayerId());

        // layerItem.data must be OverlayOptions, as every create method here stores it; any other
        // data fails this cast.
        final OverlayOptions options = (OverlayOptions) layerItem.data;

        // The options are added first, and the overlay's visibility is then taken from the item's
        // visible flag.
        final Overlay overlay = baiduMap.addOverlay(options);
        overlay.setExtraInfo(bundle);
        overlay.setVisible(layerItem.visible);

        // The wrapper follows the entry class: a marker entry gets a MarkerItem, a polyline entry
        // a PolylineItem and a text entry a TextOverlay. Any other entry returns null even though
        // its overlay was already added above.
        if (OverlayFactories.MarkerOverlayItem.class.isInstance(layerItem)) {
            return new OverlayItems.MarkerItem(layerItem.getLayerId(), (Marker) overlay);
        } else if (OverlayFactories.PolylineLayerItem.class.isInstance(layerItem)) {
            return new OverlayItems.PolylineItem(layerItem.getLayerId(), (Polyline) overlay);
        } else if (OverlayFactories.TextLayerItem.class.isInstance(layerItem)) {
            return new OverlayItems.TextOverlay(layerItem.getLayerId(), (Text) overlay);
        }
        return null;
    }

    /**
     * Turns the Baidu my-location layer on for every mode except DISABLE. When a location is
     * already stored, the configuration is rebuilt with the new Baidu mode and the same custom
     * marker, and both are pushed again, so the change shows before the next updateLocation.
     */
    @Override
    public void setLocationMode(LocationMode mode) {
        this.locationMode = mode;
        baiduMap.setMyLocationEnabled(LocationMode.DISABLE != locationMode);
        if (LocationMode.DISABLE != mode && locationData != null) {
            locationConfig = new MyLocationConfiguration(
                    toBaiduLocationMode(), true, locationConfig.customMarker);
            baiduMap.setMyLocationData(locationData);
            baiduMap.setMyLocationConfiguration(locationConfig);
        }
    }

    /**
     * A null location is ignored and leaves the previous data in place. Otherwise the point goes
     * through GpsUtil.worldToBaidu, accuracy and bearing are copied, and a new icon is built from
     * mark. Data and configuration are then applied for the current mode.
     */
    @Override
    public void updateLocation(@NonNull Context context,
            @NonNull ProviderLocation loc, @NonNull DrawableDescriptor mark) {
        if (ProviderLocation.isNull(loc)) {
            return;
        }
        final GeoPoint2 gpsPoint = GpsUtil.worldToBaidu(loc);
        this.locationData = new MyLocationData.Builder()
                .accuracy(loc.getAccuracy())
                .direction(loc.getBearing())
                .latitude(gpsPoint.getLatitude())
                .longitude(gpsPoint.getLongitude()).build();
        this.locationConfig = new MyLocationConfiguration(
                toBaiduLocationMode(), true, createLocationIcon(context, mark));

        baiduMap.setMyLocationEnabled(LocationMode.DISABLE != locationMode);
        baiduMap.setMyLocationData(locationData);
        baiduMap.setMyLocationConfiguration(locationConfig);
    }

    /**
     * SHOW, UPDATE and any other value, DISABLE included, map to NORMAL. FOLLOWING and COMPASS map
     * to their Baidu counterparts.
     */
    private MyLocationConfiguration.LocationMode toBaiduLocationMode() {
        return LocationMode.SHOW == locationMode ? MyLocationConfiguration.LocationMode.NORMAL :
                LocationMode.UPDATE == locationMode ? MyLocationConfiguration.LocationMode.NORMAL :
                        LocationMode.FOLLOWING == locationMode ? MyLocationConfiguration.LocationMode.FOLLOWING :
                                LocationMode.COMPASS == locationMode ? MyLocationConfiguration.LocationMode.COMPASS :
                                        MyLocationConfiguration.LocationMode.NORMAL;
    }

    /**
     * A marker can be dragged only while its item is selected, and selectable items appear with
     * the grow animation; the order becomes the zIndex.
     */
    @NonNull
    protected OverlayFactories.MarkerOverlayItem createMarker(
            @NonNull final Context context, int order,
            @NonNull final MarkerLayerItem layerItem, final boolean visible) {
        final LatLng latLng = toLatLng(layerItem.getPosition());
        final BitmapDescriptor icon = toBitmapDescriptor(context, layerItem.getIcon());
        final MarkerOptions options = new MarkerOptions()
                .position(latLng)
                .zIndex(order)
                .icon(icon)
                .draggable(layerItem.isSelected());
        if (layerItem.isSelectable()) {
            options.animateType(MarkerOptions.MarkerAnimateType.grow);
        } else {
            options.animateType(MarkerOptions.MarkerAnimateType.none);
        }
        return new OverlayFactories.MarkerOverlayItem(order, layerItem, options, visible);
    }

    @Nullable
    protected OverlayFactories.PolylineLayerItem createPolyline(
            int order, @NonNull final StyledLayerItem layerItem, final boolean visible) {

        // The list is sized before the check. A path of zero or one point returns null, because a
        // line needs at least two points.
        final List<LatLng> list = new ArrayList<>(layerItem.size());
        if (layerItem.size() <= 1)
            return null;
        for (int pos = 0, size = layerItem.size(); pos < size; pos++) {
            list.add(gpsToLatLng(layerItem.getLatitude(pos),
                    layerItem.getLongitude(pos)));
        }

        // A map id of 0 falls back to MapOptions.defaultId() for the colour. The width is half the
        // map style value under integer division, so 9 gives 4. Any padding entries make the line
        // dotted.
        final MapOptions style = layerItem.getStyle();
        final PolylineOptions options = new PolylineOptions()
                .points(list)
                .zIndex(order)
                .color(style.getMapId() == 0 ? MapOptions.defaultId() : style.getMapId())
                .width(style.getMapStyle() / 2);
        if (!CollectionUtils.isEmpty(layerItem.getStyle().getPaddings())) {
            options.dottedLine(true);
        }

        return new OverlayFactories.PolylineLayerItem(order, layerItem, options, visible);
    }

    @NonNull
    protected OverlayFactories.TextLayerItem createText(
            int order, @NonNull final TextItem textItem, boolean visible) {
        // The text size is truncated to an int, so 14.7 becomes a font size of 14.
        final LatLng latLng = toLatLng(textItem.getPosition());
        final OverlayOptions options = new TextOptions()
                .position(latLng)
                .zIndex(order)
                .text(textItem.getText())
                .bgColor(textItem.getBackgroundColor())
                .fontSize((int) textItem.getTextSize())
                .fontColor(textItem.getTextColor());
        return new OverlayFactories.TextLayerItem(order, textItem, options, visible);
    }

    /**
     * Groups the three entry types that carry built OverlayOptions with their order, source item
     * and visibility until createLayerEngine adds them to the map.
     */
    private interface OverlayFactories {

        class PolylineLayerItem extends MapLayerItem.StyledEntry<OverlayOptions> {

            protected PolylineLayerItem(int order, @NonNull final StyledLayerItem layerItem, final OverlayOptions options, final boolean visible) {
                super(order, layerItem, options, visible);
            }
        }

        class TextLayerItem extends MapLayerItem.TextEntry<OverlayOptions> {

            protected TextLayerItem(int order, @NonNull final TextItem layerItem, final OverlayOptions options, final boolean visible) {
                super(order, layerItem, options, visible);
            }
        }

        class MarkerOverlayItem extends MapLayerItem.MarkerEntry<OverlayOptions> {

            protected MarkerOverlayItem(int order, @NonNull final MarkerLayerItem layerItem, final OverlayOptions options, final boolean visible) {
                super(order, layerItem, options, visible);
            }
        }
    }

    /**
     * ConfigItem wrappers around overlays already on the map. In each one, reset removes the
     * overlay from the map and the enabled state is the overlay's visibility.
     */
    private static class OverlayItems {

        public static class TextOverlay extends ConfigItem.NumberItem<Text> {

            public TextOverlay(String key, Text value) {
                super(key, value);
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

        public static class MarkerItem extends ConfigItem.ToggleItem<Marker> {

            public MarkerItem(String key, Marker value) {
                super(key, value);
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

        public static class PolylineItem extends ConfigItem.ChoiceItem<Polyline> {

            public PolylineItem(String key, Polyline value) {
                super(key, value);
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
            public void setEnabled(boolean tag) {
                value.setVisible(tag);
            }
        }
    }
}
