/*
 * Keeps the camera target and zoom and a list of map objects, and turns MapView gestures into
 * listener calls. Every camera change runs through moveTo, which reports the start, clamps the
 * zoom to 2–21, redraws, reports the move and reports idle except during a scroll. A tap tries
 * markers, then polylines, then the map. A long press either starts a marker drag, which drag()
 * and dragEnd() continue, or reports a map long click.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObject;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import mapstandin.WebMercator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's map controller (the SDK is a renderer with its own servers
 * and is not rebuilt here; it draws no tiles). It keeps the camera and the markers, polylines and
 * tile overlays added to it as objects, tells its listeners of camera moves, and turns taps, long
 * presses and drags on its MapView into map, marker and polyline events.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    static final int REASON_GESTURE = 1;
    static final int REASON_DEVELOPER_ANIMATION = 3;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MapObject> overlays = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;

    private OnMapLoadedCallback loadedCallback;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMapClickListener clickListener;
    private OnMapLongClickListener longClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnPolylineClickListener polylineClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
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
        this.mapType = mapType;
    }

    public void moveCamera(CameraUpdate update) {
        move(update);
    }

    /** Nothing is drawn, so the animation ends at once and the callback hears onFinish. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        marker.attachTo(overlays);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline polyline = new Polyline(options);
        polyline.attachTo(overlays);
        view.invalidate();
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        final TileOverlay overlay = new TileOverlay(options);
        overlay.attachTo(overlays);
        view.invalidate();
        return overlay;
    }

    /** The markers, polylines and tile overlays now on the map, in the order they were added. */
    public List<MapObject> getMapObjects() {
        return new ArrayList<>(overlays);
    }

    public void clear() {
        for (MapObject overlay : new ArrayList<>(overlays)) {
            overlay.remove();
        }
        view.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        this.loadedCallback = callback;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.cameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        this.cameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.cameraMoveStartedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.longClickListener = listener;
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

    private void move(CameraUpdate update) {
        LatLng newTarget = update.target != null ? update.target : target;
        float newZoom = Float.isNaN(update.zoom) ? zoom : update.zoom;
        if (update.bounds != null) {
            final LatLng ne = update.bounds.northeast;
            final LatLng sw = update.bounds.southwest;
            newTarget = new LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2);
            final int width = view.getWidth() - 2 * update.padding;
            final int height = view.getHeight() - 2 * update.padding;
            if (width > 0 && height > 0) {
                newZoom = WebMercator.zoomToFit(ne.latitude, ne.longitude, sw.latitude, sw.longitude,
                        width, height);
            }
        }
        moveTo(newTarget, newZoom, REASON_DEVELOPER_ANIMATION, true, true);
    }

    private void moveTo(LatLng newTarget, float newZoom, int reason, boolean start, boolean idle) {
        if (start && cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        target = newTarget;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        view.invalidate();
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        if (idle) {
            notifyIdle();
        }
    }

    void notifyLoaded() {
        if (loadedCallback != null) {
            loadedCallback.onMapLoaded();
        }
    }

    void notifyIdle() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    void tap(float x, float y) {
        // Here a marker with no click listener, or whose listener returns false, lets the tap fall
        // through to polylines and onMapClick. In the Maps SDK a marker tap never reaches
        // onMapClick, and by default it moves the camera to the marker and opens its info window.
        final Marker marker = findMarker(x, y, false);
        if (marker != null && markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        final Polyline polyline = findPolyline(x, y);
        if (polyline != null && polylineClickListener != null) {
            polylineClickListener.onPolylineClick(polyline);
            return;
        }
        if (clickListener != null) {
            clickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    void doubleTap() {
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
        marker.setPosition(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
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

    private Marker findMarker(float x, float y, boolean draggableOnly) {
        final Projection projection = getProjection();
        final float radius = 24 * view.getResources().getDisplayMetrics().density;
        Marker found = null;
        for (MapObject overlay : overlays) {
            if (!(overlay instanceof Marker) || !overlay.isVisible() || ((Marker) overlay).getPosition() == null
                    || (draggableOnly && !((Marker) overlay).isDraggable())) {
                continue;
            }
            final Point p = projection.toScreenLocation(((Marker) overlay).getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= radius && (found == null || overlay.getZIndex() >= found.getZIndex())) {
                found = (Marker) overlay;
            }
        }
        return found;
    }

    private Polyline findPolyline(float x, float y) {
        final Projection projection = getProjection();
        final float slop = 12 * view.getResources().getDisplayMetrics().density;
        for (MapObject overlay : overlays) {
            if (!(overlay instanceof Polyline) || !overlay.isVisible()) {
                continue;
            }
            final List<LatLng> points = ((Polyline) overlay).getPoints();
            for (int i = 1; i < points.size(); i++) {
                final Point a = projection.toScreenLocation(points.get(i - 1));
                final Point b = projection.toScreenLocation(points.get(i));
                final double dx = b.x - a.x;
                final double dy = b.y - a.y;
                final double length = dx * dx + dy * dy;
                final double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / length));
                if (Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy)) <= Math.max(slop, ((Polyline) overlay).getWidth())) {
                    return (Polyline) overlay;
                }
            }
        }
        return null;
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }
}
