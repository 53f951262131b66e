/*
 * Keeps the camera, overlays and listeners in memory and reports each change at once, with no
 * drawing, animation or network. MapView feeds it gestures through tap, doubleTap, longPress,
 * drag, dragEnd, scroll and scrollEnd. moveTo clamps zoom to the range 3 to 20 and fires
 * onCameraChange. It also fires onCameraChangeFinish, except during scrolls, which get it from
 * scrollEnd.
 */
package com.amap.api.maps;

import android.graphics.Point;
import android.view.MotionEvent;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MapObject;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.Text;
import com.amap.api.maps.model.TextOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;

import mapstandin.WebMercator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap SDK's map controller (the SDK is a renderer with its own servers and is
 * not rebuilt here; it draws no tiles). It keeps the camera, the markers, polylines, texts and
 * tile overlays added to it as objects and the user location style, tells its listeners of camera
 * changes, and turns taps, long presses and drags on its MapView into map and marker events.
 */
public class AMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 20f;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MapObject> overlays = new ArrayList<>();
    private LatLng target = new LatLng(39.908, 116.397);
    private float zoom = 10f;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationStyle myLocationStyle;

    private OnCameraChangeListener cameraChangeListener;
    private OnMapLoadedListener loadedListener;
    private OnMapClickListener clickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnMapLongClickListener longClickListener;
    private OnMapTouchListener touchListener;

    AMap(MapView view) {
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
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        // durationMs is ignored and the callback runs before this method returns, so onCancel is
        // never called; the SDK instead moves the camera over durationMs and reports onFinish
        // afterwards.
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

    public Text addText(TextOptions options) {
        final Text text = new Text(options);
        text.attachTo(overlays);
        view.invalidate();
        return text;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        final TileOverlay overlay = new TileOverlay(options);
        overlay.attachTo(overlays);
        view.invalidate();
        return overlay;
    }

    /** The markers, polylines, texts and tile overlays now on the map, in the order they were added. */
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
        // Only the flag is kept; unlike the SDK, enabling it starts no location request and draws
        // no location dot.
        this.myLocationEnabled = enabled;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        this.myLocationStyle = style;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        this.loadedListener = listener;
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

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        this.touchListener = listener;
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
        moveTo(newTarget, newZoom, true);
    }

    private void moveTo(LatLng newTarget, float newZoom, boolean finish) {
        target = newTarget;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(getCameraPosition());
            if (finish) {
                cameraChangeListener.onCameraChangeFinish(getCameraPosition());
            }
        }
    }

    void notifyLoaded() {
        if (loadedListener != null) {
            loadedListener.onMapLoaded();
        }
    }

    void notifyTouch(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
    }

    void tap(float x, float y) {
        final Marker marker = findMarker(x, y, false);
        if (marker != null && markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        if (clickListener != null) {
            clickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    void doubleTap() {
        moveTo(target, zoom + 1, true);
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

    void scroll(float dx, float dy) {
        final Point center = new Point((int) (view.getWidth() / 2f + dx), (int) (view.getHeight() / 2f + dy));
        moveTo(getProjection().fromScreenLocation(center), zoom, false);
    }

    void scrollEnd() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChangeFinish(getCameraPosition());
        }
    }

    private Marker findMarker(float x, float y, boolean draggableOnly) {
        final Projection projection = getProjection();
        // A marker is hit when the touch falls within 24 dp of its point, whatever its icon size
        // or anchor; the SDK tests the area its icon is drawn in. On a tie, the later marker with
        // the equal or higher z index wins.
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

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }
}
