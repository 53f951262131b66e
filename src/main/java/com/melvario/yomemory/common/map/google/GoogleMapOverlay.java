/*
 * Renders map layers and the device location on a GoogleMap. Layer items are first turned into
 * option holders (MarkerData, LabelData, PolylineData), with every coordinate passed through
 * GpsUtil.toChina. createLayerEngine then adds those options to the map and wraps the resulting
 * Marker or Polyline in a ConfigItem, whose reset removes it and whose enabled flag maps to its
 * visibility. A separate location marker is kept in a field and replaced on each updateLocation
 * call. Its visibility follows locationMode. currentViewport converts the camera and the visible
 * region back with GpsUtil.toWorld.
 */
package com.melvario.yomemory.common.map.google;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.map.ConfigItem;
import com.melvario.yomemory.common.map.MapLayerItem;
import com.melvario.yomemory.common.map.MapOverlayFactory;
import com.melvario.yomemory.common.map.layer.StyledLayerItem;
import com.melvario.yomemory.common.map.layer.TextItem;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.layer.marker.PositionLayerItem;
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

public class GoogleMapOverlay extends MapOverlayFactory<LatLng, GoogleMap> {

    /**
     * Starts as DISABLE, so the location marker stays hidden until setLocationMode picks another
     * mode.
     */
    private LocationMode locationMode = LocationMode.DISABLE;
    /**
     * The single location marker added by updateLocation. It is null until the first location
     * update arrives.
     */
    private Marker marker;
    @NonNull
    private final GoogleMap map;

    public GoogleMapOverlay(@NonNull final GoogleMap map) {
        this.map = map;
    }

    @NonNull
    private static BitmapDescriptor createIcon(@NonNull final Context context,
                                               @NonNull final DrawableDescriptor descriptor) {
        // Picks the BitmapDescriptorFactory source by exact class, comparing with == on getClass,
        // so a subclass of any of the four descriptor types skips these branches. It falls through
        // to the generic DrawableFactory path instead.
        if (DrawableDescriptor.ResourceDescriptor.class == descriptor.getClass()) {
            final DrawableDescriptor.ResourceDescriptor resDesc =
                    ObjectUtils.cast(DrawableDescriptor.ResourceDescriptor.class, descriptor);
            return BitmapDescriptorFactory.fromResource(resDesc.getResId());
        } else if (DrawableDescriptor.AssetDescriptor.class == descriptor.getClass()) {
            final DrawableDescriptor.AssetDescriptor resDesc =
                    ObjectUtils.cast(DrawableDescriptor.AssetDescriptor.class, descriptor);
            return BitmapDescriptorFactory.fromAsset(resDesc.getPath());
        } else if (DrawableDescriptor.FileDescriptor.class == descriptor.getClass()) {
            final DrawableDescriptor.FileDescriptor resDesc =
                    ObjectUtils.cast(DrawableDescriptor.FileDescriptor.class, descriptor);
            return BitmapDescriptorFactory.fromPath(resDesc.getPath());
        } else if (DrawableDescriptor.BitmapDescriptor2.class == descriptor.getClass()) {
            final DrawableDescriptor.BitmapDescriptor2 resDesc =
                    ObjectUtils.cast(DrawableDescriptor.BitmapDescriptor2.class, descriptor);
            return BitmapDescriptorFactory.fromBitmap(resDesc.getBitmap());
        } else {
            // Any other descriptor is loaded into a Bitmap by DrawableFactory, and
            // R.drawable.app_missing is passed as the fallback drawable.
            final Bitmap bitmap = DrawableFactory.loadBitmap(context, descriptor, R.drawable.app_missing);
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }
    }

    @Nullable
    @Override
    protected MapLayerItem createMarkerOverlay(final int id,
                                               @NonNull final StyledLayerItem track,
                                               final boolean visible) {
        // The styled item is built as polyline options, so this may return null when the track has
        // fewer than two points.
        return createPolylineData(id, track, visible);
    }

    @Override
    protected MapLayerItem createTrackOverlay(final int id,
                                              @NonNull final TextItem position,
                                              final boolean visible) {
        // Builds a text label, rendered as a bitmap marker, from the text item.
        return createTextData(id, position, visible);
    }

    @Override
    protected MapLayerItem createBaseOverlay(@NonNull final Context context,
                                             final int id,
                                             @NonNull final MarkerLayerItem marker,
                                             final boolean visible) {
        // Builds marker options whose icon comes from the item's drawable descriptor.
        return createMarkerData(context, id, marker, visible);
    }

    public LatLng toLatLng(final GeoPoint2 g) {
        return toLatLng(g.getLatitude(), g.getLongitude());
    }

    /**
     * Every point drawn on the map goes through GpsUtil.toChina here, and toGeoPoint maps map
     * coordinates back with GpsUtil.toWorld. Keeping both directions in these two methods keeps
     * drawing and viewport reading consistent.
     */
    LatLng toLatLng(final double latitude, final double longitude) {
        final GeoPoint2 gps = GpsUtil.toChina(latitude, longitude);
        return new LatLng(gps.getLatitude(), gps.getLongitude());
    }

    public GeoPoint2 toGeoPoint(@NonNull final LatLng latLng) {
        return GpsUtil.toWorld(latLng.latitude, latLng.longitude);
    }

    @NonNull
    public TimedMapPosition currentViewport(final GoogleMap googleMapWrapper) {
        final CameraPosition cp = googleMapWrapper.getCameraPosition();
        final LatLngBounds llb = googleMapWrapper.getProjection().getVisibleRegion().latLngBounds;
        final GeoPoint2 rSouthWest = toGeoPoint(new LatLng(llb.southwest.latitude, llb.southwest.longitude));
        final GeoPoint2 rNorthEast = toGeoPoint(new LatLng(llb.northeast.latitude, llb.northeast.longitude));

        final MapBound.MapBoundBuilder mapBoundBuilder = new MapBound.MapBoundBuilder();
        mapBoundBuilder
                .includeLonLat(rSouthWest.getLongitude(), rSouthWest.getLatitude())
                .includeLonLat(rNorthEast.getLongitude(), rNorthEast.getLatitude());
        final MapBound area = mapBoundBuilder.build();
        final GeoPoint2 center = toGeoPoint(cp.target);
        return new TimedMapPosition(new Position2D(center.getLatitude(), center.getLongitude()), cp.zoom, area);
    }

    @Override
    public void refresh() {
        // GoogleMap.clear removes every marker and polyline on the map, including ones already
        // wrapped by OverlayItems.
        map.clear();
    }

    @Nullable
    @Override
    public ConfigItem createLayerEngine(@NonNull final Context context,
                                        @NonNull final MapLayerItem<?, ?> schedule) {
        // Dispatches on the holder type built by the create*Data methods. Label and marker data
        // both become Markers and differ only in the ConfigItem subclass that wraps them. Each map
        // object gets the layer id as its tag and takes the holder's visibility and zIndex.
        if (OverlayDataTypes.LabelData.class.isInstance(schedule)) {
            //noinspection unchecked
            final MapLayerItem<?, MarkerOptions> data = (MapLayerItem<?, MarkerOptions>) schedule;
            final Marker marker = map.addMarker(data.data);
            marker.setTag(data.getLayerId());
            marker.setVisible(data.visible);
            marker.setZIndex(data.zIndex);
            return new OverlayItems.LabelItem(data.getLayerId(), marker);
        } else if (OverlayDataTypes.MarkerData.class.isInstance(schedule)) {
            //noinspection unchecked
            final MapLayerItem<?, MarkerOptions> data = (MapLayerItem<?, MarkerOptions>) schedule;
            final Marker marker = map.addMarker(data.data);
            marker.setTag(data.getLayerId());
            marker.setVisible(data.visible);
            marker.setZIndex(data.zIndex);
            return new OverlayItems.MarkerItem(data.getLayerId(), marker);
        } else if (OverlayDataTypes.PolylineData.class.isInstance(schedule)) {
            //noinspection unchecked
            final MapLayerItem<?, PolylineOptions> data = (MapLayerItem<?, PolylineOptions>) schedule;
            final Polyline marker = map.addPolyline(data.data);
            marker.setTag(data.getLayerId());
            marker.setVisible(data.visible);
            marker.setZIndex(data.zIndex);
            return new OverlayItems.PolylineItem(data.getLayerId(), marker);
        }
        // Schedules of any other type add nothing to the map and yield null.
        return null;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void setLocationMode(final LocationMode mode) {
        locationMode = mode;
        // Any exception from setMyLocationEnabled(false) is swallowed, so the mode and marker still get updated.
        try {
            // Google's built-in my-location layer is turned off in every mode, so the custom
            // marker is the only location indicator shown.
            map.setMyLocationEnabled(false);
        } catch (final Exception ignore) {
            // ignore
        }
        if (marker != null) {
            marker.setVisible(locationMode != LocationMode.DISABLE);
        }
    }

    @Override
    public void updateLocation(@NonNull final Context context,
                               @NonNull final ProviderLocation location,
                               @NonNull final DrawableDescriptor normalDescriptor) {
        // Icon and position come from the same createMarkerOptions path used for layer markers.
        final MarkerOptions marker = createMarkerOptions(context,
                new PositionLayerItem(location, location, normalDescriptor, false));
        // A z-index of 9.9e7 draws the location marker above any overlay with a lower zIndex.
        // Anchoring at 0.5, 0.5 centres the icon on the position instead of placing its bottom
        // edge there.
        marker.zIndex(9.9e7f);
        marker.anchor(0.5f, 0.5f);
        // Only the newest location marker is kept in the field. The earlier one is removed
        // before its reference is replaced.
        if (this.marker != null) {
            this.marker.remove();
        }
        this.marker = map.addMarker(marker);
        this.marker.setVisible(locationMode != LocationMode.DISABLE);
    }

    protected OverlayDataTypes.LabelData createTextData(final int id,
                                                        @NonNull final TextItem position,
                                                        final boolean visible) {
        // The label is anchored at the converted position like any other marker.
        final LatLng visual = toLatLng(position.getPosition());

        // render the text onto a bitmap and use it as the marker icon
        final Paint paint = new Paint();
        // Text size decides both the measured width and the bitmap height below.
        paint.setTextSize(position.getTextSize());
        // Width is the measured text rounded up and height is the text size cut down. For example,
        // 24.6f gives 24. Empty text is given a width of 1. A size below 1 gives a zero height,
        // which Bitmap.createBitmap rejects.
        final int width = Math.max(1, (int) Math.ceil(paint.measureText(position.getText())));
        final int height = (int) position.getTextSize();
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        paint.setColor(position.getBackgroundColor());
        // The background colour fills the whole bitmap before the text is drawn over it.
        canvas.drawRect(0, 0, width, height, paint);
        paint.setColor(position.getTextColor());
        // Text starts at x 0 and uses the bottom edge, y equal to height, as its baseline.
        canvas.drawText(position.getText(), 0, height, paint);
        final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

        final MarkerOptions markerOpt = new MarkerOptions()
                .position(visual)
                .icon(bitmapDescriptor);
        return new OverlayDataTypes.LabelData(id, position, markerOpt, visible);
    }

    private MarkerOptions createMarkerOptions(@NonNull final Context context,
                                              @NonNull final MarkerLayerItem position) {
        final LatLng visual = toLatLng(position.getPosition());
        final BitmapDescriptor bitmapDescriptor = createIcon(context, position.getIcon());
        // The marker can be dragged only when the item reports isSelected.
        return new MarkerOptions()
                .position(visual)
                .icon(bitmapDescriptor)
                .draggable(position.isSelected());
    }

    protected OverlayDataTypes.MarkerData createMarkerData(@NonNull final Context context,
                                                           final int id,
                                                           @NonNull final MarkerLayerItem position,
                                                           final boolean visible) {
        final MarkerOptions markerOpt = createMarkerOptions(context, position);
        return new OverlayDataTypes.MarkerData(id, position, markerOpt, visible);
    }

    @Nullable
    protected OverlayDataTypes.PolylineData createPolylineData(final int id,
                                                               @NonNull final StyledLayerItem track,
                                                               final boolean visible) {
        // A polyline needs at least two points, so empty and single-point tracks produce no
        // overlay.
        if (track.size() <= 1) {
            return null;
        }
        final LatLng[] vs = new LatLng[track.size()];
        for (int i = 0, c = track.size(); i < c; ++i) {
            vs[i] = toLatLng(track.getLatitude(i), track.getLongitude(i));
        }
        final MapOptions options = track.getStyle();
        // A getMapId of 0 falls back to MapOptions.defaultId() for the colour. The width is
        // getMapStyle converted to float.
        final PolylineOptions po = new PolylineOptions()
                .add(vs)
                .color(options.getMapId() == 0 ? MapOptions.defaultId() : options.getMapId())
                .width((float) options.getMapStyle());
        if (!CollectionUtils.isEmpty(track.getStyle().getPaddings())) {
            // When the style has paddings, the colour's alpha byte is forced to 0x80 and RGB is
            // kept, for example 0xFF3366CC becomes 0x803366CC, which draws the line at about half
            // opacity.
            po.color(0x80000000 | (0x00FFFFFF & po.getColor()));
        }
        return new OverlayDataTypes.PolylineData(id, track, po, visible);
    }

    @Override
    public boolean isEnabled() {
        // This overlay reports itself as enabled in every case.
        return true;
    }

    /**
     * Typed holders pairing a layer item with the Google options built for it. createLayerEngine
     * tells them apart with isInstance checks.
     */
    private interface OverlayDataTypes<T> {
        class MarkerData extends MapLayerItem.MarkerEntry<MarkerOptions> {

            protected MarkerData(final int id,
                                 @NonNull final MarkerLayerItem position,
                                 final MarkerOptions markerOptions,
                                 final boolean visible) {
                super(id, position, markerOptions, visible);
            }
        }

        class LabelData extends MapLayerItem.TextEntry<MarkerOptions> {
            protected LabelData(final int id,
                                @NonNull final TextItem position,
                                final MarkerOptions markerOptions,
                                final boolean visible) {
                super(id, position, markerOptions, visible);
            }
        }

        class PolylineData extends MapLayerItem.StyledEntry<PolylineOptions> {

            protected PolylineData(final int id,
                                   @NonNull final StyledLayerItem track,
                                   final PolylineOptions polylineOptions,
                                   final boolean visible) {
                super(id, track, polylineOptions, visible);
            }
        }
    }

    /**
     * ConfigItem wrappers around live map objects. In each one, reset removes the object from the
     * map, and isEnabled and setEnabled read and set its visibility. They differ only in the
     * ConfigItem base class.
     */
    private static class OverlayItems {

        public static class LabelItem extends ConfigItem.NumberItem<Marker> {
            private LabelItem(final String id, final Marker value) {
                super(id, value);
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
            public void setEnabled(final boolean enabled) {
                value.setVisible(enabled);
            }
        }

        public static class MarkerItem extends ConfigItem.ToggleItem<Marker> {
            private MarkerItem(final String id, final Marker value) {
                super(id, value);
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
            public void setEnabled(final boolean enabled) {
                value.setVisible(enabled);
            }
        }

        public static class PolylineItem extends ConfigItem.ChoiceItem<Polyline> {
            private PolylineItem(final String id, final Polyline value) {
                super(id, value);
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
            public void setEnabled(final boolean enabled) {
                value.setVisible(enabled);
            }
        }
    }

}
