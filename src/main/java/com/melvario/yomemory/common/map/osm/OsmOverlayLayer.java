/*
 * Turns the app's map layer items into osmdroid overlays on one MapView. The create* factory
 * methods build detached Marker or Polyline objects wrapped in LayerItems entries.
 * createLayerEngine then attaches an entry's overlay to the map and returns an OverlayItems
 * wrapper that removes or toggles it. A separate location marker is replaced on each
 * updateLocation, and setLocationMode shows or hides it. Every coordinate passes through
 * GpsUtil.toChina before it reaches osmdroid, and toGpsCoord applies GpsUtil.toWorld to points
 * read back.
 */
package com.melvario.yomemory.common.map.osm;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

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

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.melvario.location.GeoPoint2;
import org.melvario.location.GpsUtil;
import org.melvario.location.Position2D;
import org.melvario.location.ProviderLocation;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DrawableFactory;
import org.melvario.util.CollectionUtils;

public class OsmOverlayLayer extends MapOverlayFactory<GeoPoint, MapView> {

    /**
     * Handles returned by createLayerEngine. Each one holds the attached overlay and the MapView
     * so that reset can detach it and setEnabled can toggle it and request a redraw.
     */
    private static class OverlayItems {

        /**
         * Returned for text labels, that is TextLayerItem entries, despite its name.
         */
        public static class BubbleOverlayItem extends ConfigItem.NumberItem<Marker> {

            private final MapView mapView;

            private BubbleOverlayItem(MapView mapView, String key, Marker value) {
                super(key, value);
                this.mapView = mapView;
            }

            @Override
            public void reset() {
                // Detaches the marker from the map. No redraw is posted here.
                mapView.getOverlays().remove(value);
            }

            @Override
            public boolean isEnabled() {
                // Counts as enabled only while the marker's alpha is positive.
                return value.getAlpha() > 0;
            }

            @Override
            public void setEnabled(boolean enabled) {
                value.setVisible(enabled);
                mapView.postInvalidate();
            }

        }

        /**
         * Returned for icon markers built from BubbleLayerItem entries.
         */
        public static class MarkerOverlayItem extends ConfigItem.ToggleItem<Marker> {

            private final MapView mapView;

            private MarkerOverlayItem(MapView mapView, String key, Marker value) {
                super(key, value);
                this.mapView = mapView;
            }

            @Override
            public void reset() {
                mapView.getOverlays().remove(value);
            }

            @Override
            public boolean isEnabled() {
                return value.getAlpha() > 0;
            }

            @Override
            public void setEnabled(boolean enabled) {
                value.setVisible(enabled);
                mapView.postInvalidate();
            }

        }

        /**
         * Returned for route lines. Unlike the marker wrappers, its enabled state reads the same
         * visibility flag that setEnabled writes.
         */
        public static class PolylineOverlayItem extends ConfigItem.ChoiceItem<Polyline> {

            private final MapView mapView;

            private PolylineOverlayItem(MapView mapView, String key, Polyline value) {
                super(key, value);
                this.mapView = mapView;
            }

            @Override
            public void reset() {
                mapView.getOverlays().remove(value);
            }

            @Override
            public boolean isEnabled() {
                return value.isVisible();
            }

            @Override
            public void setEnabled(boolean enabled) {
                value.setVisible(enabled);
                mapView.postInvalidate();
            }

        }

    }

    /**
     * Typed entries that tie an app layer item to the osmdroid object built for it.
     * createLayerEngine uses the entry class to decide how to attach the data.
     */
    private interface LayerItems {

        class BubbleLayerItem extends MapLayerItem.MarkerEntry<Marker> {

            protected BubbleLayerItem(int priority,
                                      @NonNull MarkerLayerItem marker,
                                      Marker data,
                                      boolean visible) {
                super(priority, marker, data, visible);
            }

        }

        class TextLayerItem extends MapLayerItem.TextEntry<Marker> {

            protected TextLayerItem(int priority,
                                    @NonNull TextItem text,
                                    Marker data,
                                    boolean visible) {
                super(priority, text, data, visible);
            }

        }

        class PolylineLayerItem extends MapLayerItem.StyledEntry<Polyline> {

            protected PolylineLayerItem(int priority,
                                        @NonNull StyledLayerItem line,
                                        Polyline data,
                                        boolean visible) {
                super(priority, line, data, visible);
            }

        }

    }

    /**
     * The map that every overlay and the location marker are added to.
     */
    @NonNull
    final MapView mapView;
    /**
     * Shared click listener set on every marker this class attaches.
     */
    @NonNull
    final Marker.OnMarkerClickListener markerStyle;
    @NonNull
    final Polyline.OnClickListener polylineStyle;

    /**
     * Remembered so that a location marker created later starts with the right visibility.
     */
    private LocationMode mode = LocationMode.DISABLE;
    private Marker locationMarker;

    public OsmOverlayLayer(@NonNull MapView mapView,
                           @NonNull Marker.OnMarkerClickListener markerStyle,
                           @NonNull Polyline.OnClickListener polylineStyle) {
        this.mapView = mapView;
        this.markerStyle = markerStyle;
        this.polylineStyle = polylineStyle;
    }

    /**
     * Use for points read from osmdroid, so that they go back through GpsUtil.toWorld.
     */
    public GeoPoint2 toGpsCoord(@NonNull GeoPoint location) {
        return GpsUtil.toWorld(location.getLatitude(), location.getLongitude());
    }

    /**
     * Every point placed on the map goes through this conversion first.
     */
    GeoPoint toGeoPoint(double lat, double lng) {
        final GeoPoint2 location = GpsUtil.toChina(lat, lng);
        return new GeoPoint(location.getLatitude(), location.getLongitude());
    }

    public GeoPoint toGeoPoint(GeoPoint2 location) {
        return toGeoPoint(location.getLatitude(), location.getLongitude());
    }

    /**
     * Reads zoom, center and visible box from the given view. The bound is built from the
     * south-east and north-west corners, which span the whole box.
     */
    @NonNull
    public TimedMapPosition getMapState(MapView mapView) {
        final float zoom = (float) mapView.getZoomLevelDouble();
        final IGeoPoint geoCenter = mapView.getMapCenter();
        final BoundingBox boundingBox = mapView.getBoundingBox();
        final Position2D center = new Position2D(geoCenter.getLatitude(), geoCenter.getLongitude());
        final MapBound bound = new MapBound.MapBoundBuilder()
                .includeLonLat(boundingBox.getLonEast(), boundingBox.getLatSouth())
                .includeLonLat(boundingBox.getLonWest(), boundingBox.getLatNorth())
                .build();
        return new TimedMapPosition(center, zoom, bound);
    }

    /**
     * Track overlays are drawn as text-label markers.
     */
    @Override
    protected MapLayerItem createTrackOverlay(int priority,
                                              @NonNull TextItem text,
                                              boolean visible) {
        return createPoiItem(priority, text, visible);
    }

    /**
     * Base overlays are drawn as icon markers.
     */
    @Override
    protected MapLayerItem createBaseOverlay(@NonNull Context context, int priority,
                                             @NonNull MarkerLayerItem marker,
                                             boolean visible) {
        return createBubbleItem(context, priority, marker, visible);
    }

    /**
     * Marker overlays are drawn as polylines and may be null when the line has fewer than two
     * points.
     */
    @Override
    @Nullable
    protected MapLayerItem createMarkerOverlay(int priority,
                                               @NonNull StyledLayerItem line,
                                               boolean visible) {
        return createPolylineItem(priority, line, visible);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Removes every overlay, including the location marker, from the map list, while
     * locationMarker still holds a reference to it.
     */
    @Override
    public void refresh() {
        mapView.getOverlays().clear();
    }

    @Override
    @Nullable
    public ConfigItem createLayerEngine(@NonNull Context context,
                                        @NonNull MapLayerItem<?, ?> item) {
        final ConfigItem overlayItem;
        // Checked in this order: text, bubble, polyline. Any other entry type is not attached and
        // gives null.
        if (LayerItems.TextLayerItem.class.isInstance(item)) {
            final Marker marker = (Marker) item.data;
            marker.setId(item.getLayerId());
            marker.setVisible(item.visible);
            marker.setOnMarkerClickListener(markerStyle);
            mapView.getOverlays().add(marker);
            overlayItem = new OverlayItems.BubbleOverlayItem(mapView, item.getLayerId(), marker);
        } else if (LayerItems.BubbleLayerItem.class.isInstance(item)) {
            final Marker bubble = (Marker) item.data;
            bubble.setId(item.getLayerId());
            bubble.setVisible(item.visible);
            bubble.setOnMarkerClickListener(markerStyle);
            mapView.getOverlays().add(bubble);
            overlayItem = new OverlayItems.MarkerOverlayItem(mapView, item.getLayerId(), bubble);
        } else if (LayerItems.PolylineLayerItem.class.isInstance(item)) {
            final Polyline polyline = (Polyline) item.data;
            polyline.setId(item.getLayerId());
            polyline.setVisible(item.visible);
            polyline.setId(item.getLayerId());
            polyline.setOnClickListener(polylineStyle);
            // Inserted at index 0, so the line is drawn before, and therefore under, the markers
            // that were added to the end of the list.
            mapView.getOverlays().add(0, polyline);
            overlayItem = new OverlayItems.PolylineOverlayItem(mapView, item.getLayerId(), polyline);
        } else {
            return null;
        }
        // One redraw request covers whichever branch attached an overlay.
        mapView.postInvalidate();
        return overlayItem;
    }

    /**
     * With no marker yet, only the mode is stored, and updateLocation applies it later.
     */
    @Override
    public void setLocationMode(@NonNull LocationMode mode) {
        this.mode = mode;
        if (locationMarker == null) {
            return;
        }
        locationMarker.setVisible(LocationMode.DISABLE != mode);
    }

    /**
     * Each call builds a new marker, removes the previous one from the map and then shows the new
     * one according to the current mode.
     */
    @Override
    public void updateLocation(@NonNull Context context,
                               @NonNull ProviderLocation location,
                               @NonNull DrawableDescriptor descriptor) {
        final MarkerLayerItem item = new PositionLayerItem(location, location, descriptor, false);
        final Marker marker = createLocationMarker(context, item);
        // Centers the icon on the point, overriding the bottom-center anchor set in
        // createLocationMarker.
        marker.setAnchor(0.5f, 0.5f);
        if (locationMarker != null) {
            locationMarker.remove(mapView);
        }
        locationMarker = marker;
        mapView.getOverlays().add(marker);
        locationMarker.setVisible(LocationMode.DISABLE != mode);
    }

    /* *********************************************************
     *
     * START: LOCATION ITEM
     *
     * *********************************************************
     */

    private Marker createLocationMarker(@NonNull Context context,
                                        @NonNull MarkerLayerItem item) {
        // Builds a detached marker with a bottom-center anchor, so the icon tip sits on the point.
        // It is draggable only when the item is selected.
        final GeoPoint point = toGeoPoint(item.getPosition());
        final Drawable icon = DrawableFactory.loadDrawable(context, item.getIcon(), 0);
        final Marker marker = new Marker(mapView);
        marker.setIcon(icon);
        marker.setPosition(point);
        marker.setAnchor(0.5f, 1f);
        marker.setDraggable(item.isSelected());
        return marker;
    }

    /* *********************************************************
     *
     * START: BASE ITEM
     *
     * *********************************************************
     */

    protected LayerItems.BubbleLayerItem createBubbleItem(@NonNull Context context, int priority,
                                                          @NonNull MarkerLayerItem item,
                                                          boolean visible) {
        final GeoPoint point = toGeoPoint(item.getPosition());
        final Drawable icon = DrawableFactory.loadDrawable(context, item.getIcon(), 0);
        final Marker marker = new Marker(mapView);
        marker.setIcon(icon);
        marker.setPosition(point);
        marker.setAnchor(0.5f, 1f);
        marker.setDraggable(item.isSelected());
        // The entry wraps a second marker built by createLocationMarker with the same settings,
        // not the marker configured just above.
        return new LayerItems.BubbleLayerItem(priority, item,
                createLocationMarker(context, item), visible);
    }

    /* *********************************************************
     *
     * START: POI ITEM
     *
     * *********************************************************
     */

    protected LayerItems.TextLayerItem createPoiItem(int priority,
                                                     @NonNull TextItem item,
                                                     boolean visible) {
        // Text labels carry no icon, only a title styled with the item's colors and size.
        final GeoPoint point = toGeoPoint(item.getPosition());
        final Marker marker = new Marker(mapView);
        marker.setTitle(item.getText());
        marker.setTextLabelBackgroundColor(item.getBackgroundColor());
        marker.setTextLabelForegroundColor(item.getTextColor());
        // The text size is truncated to whole pixels by the int cast.
        marker.setTextLabelFontSize((int) item.getTextSize());
        marker.setPosition(point);
        return new LayerItems.TextLayerItem(priority, item, marker, visible);
    }

    /* *********************************************************
     *
     * START: POLYLINE ITEM
     *
     * *********************************************************
     */

    @Nullable
    protected LayerItems.PolylineLayerItem createPolylineItem(int priority,
                                                              @NonNull StyledLayerItem line,
                                                              boolean visible) {
        // Zero or one point cannot form a line, so no entry is made and the caller receives null.
        if (line.size() <= 1) {
            return null;
        }
        final MapOptions style = line.getStyle();
        final Polyline polyline = new Polyline();
        final float scale = style.getMapStyle();
        // A map id of 0 means none is set and is replaced by MapOptions.defaultId(). The scale
        // value is used both as the stroke width and as the dash multiplier.
        polyline.setColor(style.getMapId() == 0 ? MapOptions.defaultId() : style.getMapId());
        polyline.setWidth(scale);

        final List<GeoPoint> geoPoints = new ArrayList<>(line.size());
        final int size = line.size();
        for (int i = 0; i < size; i++) {
            geoPoints.add(toGeoPoint(line.getLatitude(i), line.getLongitude(i)));
        }
        polyline.setPoints(geoPoints);

        // Dash lengths are multiplied by the line width in the array returned by getPaddings. For
        // example, paddings {4, 2} with width 3 become {12, 6}, which is 12 px drawn and 6 px
        // skipped. No paddings means a solid line.
        final float[] paddings = style.getPaddings();
        if (!CollectionUtils.isEmpty(paddings)) {
            for (int i = 0; i < paddings.length; i++) {
                paddings[i] *= scale;
            }
            polyline.getPaint().setPathEffect(new DashPathEffect(paddings, 0f));
        }
        return new LayerItems.PolylineLayerItem(priority, line, polyline, visible);
    }

}
