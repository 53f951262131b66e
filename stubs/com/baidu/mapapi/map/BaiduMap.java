package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import mapstandin.WebMercator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's map controller (the SDK is a renderer with its own servers and
 * is not rebuilt here; it draws no tiles). It keeps the camera, the overlays added to it as
 * objects and the user location, tells its listeners of camera changes, and turns taps, long
 * presses and drags on its MapView into map, marker and polyline events.
 */
public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_NONE = 3;

    static final int REASON_GESTURE = 1;
    static final int REASON_API_ANIMATION = 2;
    static final int REASON_DEVELOPER_ANIMATION = 3;

    private static final float MIN_ZOOM = 4f;
    private static final float MAX_ZOOM = 21f;

    private final MapView view;
    private final List<Overlay> overlays = new ArrayList<>();
    private LatLng target = new LatLng(39.915, 116.404);
    private float zoom = 12f;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private MyLocationConfiguration myLocationConfiguration;

    private OnMapStatusChangeListener statusListener;
    private OnMapLoadedCallback loadedCallback;
    private OnMapClickListener clickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnPolylineClickListener polylineClickListener;
    private OnMapLongClickListener longClickListener;
    private OnMapDoubleClickListener doubleClickListener;
    private OnMapTouchListener touchListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public MapStatus getMapStatus() {
        final Projection projection = getProjection();
        final LatLngBounds bound = new LatLngBounds.Builder()
                .include(projection.fromScreenLocation(new Point(0, view.getHeight())))
                .include(projection.fromScreenLocation(new Point(view.getWidth(), 0)))
                .build();
        return new MapStatus(target, zoom, bound);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        // Only stored; the Baidu SDK changes the imagery it shows, and this stub shows none.
        this.mapType = mapType;
    }

    public void setMapStatus(MapStatusUpdate update) {
        move(update, REASON_DEVELOPER_ANIMATION);
    }

    /** Nothing is drawn, so the animation ends at once. */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        // The duration is ignored.
        move(update, REASON_API_ANIMATION);
    }

    public Overlay addOverlay(OverlayOptions options) {
        final Overlay overlay = options.createOverlay();
        overlay.zIndex = options.zIndex;
        overlay.map = this;
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        view.invalidate();
    }

    /** The overlays now on the map, in the order they were added. */
    public List<Overlay> getOverlays() {
        return new ArrayList<>(overlays);
    }

    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
        view.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public MyLocationData getLocationData() {
        return myLocationData;
    }

    public void setMyLocationData(MyLocationData data) {
        // Only stored; no location dot is drawn, unlike in the Baidu SDK.
        this.myLocationData = data;
    }

    public MyLocationConfiguration getLocationConfiguration() {
        return myLocationConfiguration;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        this.myLocationConfiguration = configuration;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        this.statusListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        this.loadedCallback = callback;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        this.markerDragListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        this.polylineClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setOnMapDoubleClickListener(OnMapDoubleClickListener listener) {
        this.doubleClickListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        this.touchListener = listener;
    }

    private void move(MapStatusUpdate update, int reason) {
        LatLng newTarget = update.target != null ? update.target : target;
        float newZoom = Float.isNaN(update.zoom) ? zoom : update.zoom;
        if (update.bounds != null) {
            final LatLng ne = update.bounds.northeast;
            final LatLng sw = update.bounds.southwest;
            newTarget = new LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2);
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                newZoom = WebMercator.zoomToFit(ne.latitude, ne.longitude, sw.latitude, sw.longitude,
                        view.getWidth(), view.getHeight());
            }
        }
        moveTo(newTarget, newZoom, reason, true, true);
    }

    private void moveTo(LatLng newTarget, float newZoom, int reason, boolean start, boolean finish) {
        final OnMapStatusChangeListener listener = statusListener;
        if (listener != null && start) {
            listener.onMapStatusChangeStart(getMapStatus(), reason);
        }
        target = newTarget;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        view.invalidate();
        if (listener != null) {
            listener.onMapStatusChange(getMapStatus());
            if (finish) {
                listener.onMapStatusChangeFinish(getMapStatus());
            }
        }
    }

    void notifyLoaded() {
        if (loadedCallback != null) {
            loadedCallback.onMapLoaded();
        }
    }

    void notifyTouch(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
    }

    void tap(float x, float y) {
        final Marker marker = findMarker(x, y, false);
        // Taps never reach onMapPoiClick here because nothing is drawn; the Baidu SDK reports taps
        // on points of interest through that callback.
        if (marker != null && markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        final Polyline polyline = findPolyline(x, y);
        if (polyline != null && polylineClickListener != null && polylineClickListener.onPolylineClick(polyline)) {
            return;
        }
        if (clickListener != null) {
            clickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    void doubleTap(float x, float y) {
        if (doubleClickListener != null) {
            doubleClickListener.onMapDoubleClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
        moveTo(target, zoom + 1, REASON_GESTURE, true, true);
    }

    /** Returns the draggable marker under the point, which then follows drag() until dragEnd(). */
    Marker longPress(float x, float y) {
        final Marker marker = findMarker(x, y, true);
        if (marker != null) {
            if (markerDragListener != null) {
                markerDragListener.onMarkerDragStart(marker);
            }
            return marker;
        }
        if (longClickListener != null) {
            longClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
        return null;
    }

    void drag(Marker marker, float x, float y) {
        marker.position = getProjection().fromScreenLocation(new Point((int) x, (int) y));
        view.invalidate();
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
        }
    }

    void dragEnd(Marker marker) {
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragEnd(marker);
        }
    }

    void scroll(float dx, float dy, boolean first) {
        final Point center = new Point((int) (view.getWidth() / 2f + dx), (int) (view.getHeight() / 2f + dy));
        moveTo(getProjection().fromScreenLocation(center), zoom, REASON_GESTURE, first, false);
    }

    void scrollEnd() {
        if (statusListener != null) {
            statusListener.onMapStatusChangeFinish(getMapStatus());
        }
    }

    private Marker findMarker(float x, float y, boolean draggableOnly) {
        final Projection projection = getProjection();
        // A hit is any point within a 24 dp circle round the position, not the drawn icon's bounds
        // as in the Baidu SDK. Among several hits the highest zIndex wins, and on a tie the marker
        // added later wins.
        final float radius = 24 * view.getResources().getDisplayMetrics().density;
        Marker found = null;
        for (Overlay overlay : overlays) {
            if (!(overlay instanceof Marker) || !overlay.visible || ((Marker) overlay).position == null
                    || (draggableOnly && !((Marker) overlay).draggable)) {
                continue;
            }
            final Point p = projection.toScreenLocation(((Marker) overlay).position);
            if (Math.hypot(p.x - x, p.y - y) <= radius && (found == null || overlay.zIndex >= found.zIndex)) {
                found = (Marker) overlay;
            }
        }
        return found;
    }

    private Polyline findPolyline(float x, float y) {
        final Projection projection = getProjection();
        final float slop = 12 * view.getResources().getDisplayMetrics().density;
        for (Overlay overlay : overlays) {
            if (!(overlay instanceof Polyline) || !overlay.visible) {
                continue;
            }
            final List<LatLng> points = ((Polyline) overlay).points;
            for (int i = 1; i < points.size(); i++) {
                final Point a = projection.toScreenLocation(points.get(i - 1));
                final Point b = projection.toScreenLocation(points.get(i));
                if (distanceToSegment(x, y, a, b) <= Math.max(slop, ((Polyline) overlay).width)) {
                    return (Polyline) overlay;
                }
            }
        }
        return null;
    }

    private static double distanceToSegment(float x, float y, Point a, Point b) {
        final double dx = b.x - a.x;
        final double dy = b.y - a.y;
        final double length = dx * dx + dy * dy;
        final double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / length));
        return Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy));
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);

        void onMarkerDragStart(Marker marker);
    }

    public interface OnPolylineClickListener {
        boolean onPolylineClick(Polyline polyline);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMapDoubleClickListener {
        void onMapDoubleClick(LatLng latLng);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }
}
