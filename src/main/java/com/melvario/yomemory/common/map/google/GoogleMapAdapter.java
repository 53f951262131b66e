/*
 * Hosts a Google Maps MapView for a MapTangramFragment and links it to the app's map model and
 * layer controller. createView inflates the view and requests the map asynchronously. onMapReady
 * then stores the GoogleMap, registers one weakly-referencing MapListener for camera, click,
 * marker and polyline events, and applies the base map type. The GoogleMapOverlay held in
 * projection is built once the map has loaded or the camera goes idle; until then, camera and
 * click events are dropped, getCameraPosition returns NULL and positioned updates are skipped.
 * applyAction turns MapUpdate flags into camera moves, while onShow, onHide and onDestroyView pass
 * the host lifecycle on to the MapView.
 */
package com.melvario.yomemory.common.map.google;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.map.BaseMapController;
import com.melvario.yomemory.common.map.MapProjection;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.MapTangramView;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.map.position.TimedMapPosition;
import com.melvario.yomemory.common.ui.RangeChecker;

import java.lang.ref.WeakReference;

import org.melvario.location.GeoPoint2;
import org.melvario.location.Position2D;
import org.melvario.model.Pair;
import org.melvario.ui.StateHandler;
import org.melvario.util.LogUtil;

public class GoogleMapAdapter extends BaseMapController implements OnMapReadyCallback, StateHandler {

    /**
     * Static, so it is shared by every instance. When it is true, setZoomLevel hides the Google
     * base map and draws tiles from GoogleTileProvider instead.
     */
    public static boolean       enabled;

    /**
     * Assigned in onMapReady from the ready GoogleMap and returned by getScroller.
     */
    private ZoomRange           viewportProvider;
    /**
     * Set in onMapReady and reset to null in onDestroyView.
     */
    private GoogleMap           googleMap;
    /**
     * Holds the single custom tile overlay; setZoomLevel removes the previous one before adding
     * another.
     */
    private TileOverlay         tileOverlay;
    /**
     * Converts coordinates and reads the viewport. MapListener creates it lazily under the write
     * lock, so it stays null until the map has loaded or the camera has gone idle.
     */
    private GoogleMapOverlay    projection;
    private MapView             mapView;

    /**
     * A single listener instance serves every map callback, so onMapReady registers the same
     * object for all of them.
     */
    private final MapListener   listener;

    /**
     * @param context the parent owner of this {@code GoogleMapAdapter}
     */
    public GoogleMapAdapter(MapTangramFragment context) {
        super(context);
        this.listener = new MapListener(this);
    }

    /**
     * {@inheritDoc}
     *
     * @return {@linkplain ZoomRange}
     */
    @Override
    @NonNull
    public RangeChecker getScroller() {
        return this.viewportProvider;
    }

    @Override
    @NonNull
    public String getName() {
        return "GoogleMapAdapter";
    }

    /**
     * Returns null without inflating when the fragment, its owner or its activity is missing. The
     * view is inflated without a parent, so the caller attaches it, and the map is requested
     * before onCreate runs. Any Throwable from either step is logged and leaves mapView null.
     * onCreate receives no saved state.
     */
    @Override
    @Nullable
    public ViewGroup createView(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup container) {
        final MapTangramFragment context = getMapContext();
        if (context == null) {
            // Preconditions
            return null;
        }
        if (context.getOwner() == null) {
            // Preconditions
            return null;
        }
        if (context.getActivity() == null) {
            // Preconditions
            return null;
        }
        try {
            this.mapView = (MapView) inflater.inflate(R.layout.map_google_mapview, null);
            this.mapView.getMapAsync(this);
        } catch (Throwable e) {
            LogUtil.error(getName(), "inflate map view failed", e);
            this.mapView = null;
            return null;
        }
        this.mapView.onCreate((Bundle) null);
        return this.mapView;
    }

    /**
     * Ignored when the fragment is gone, which leaves googleMap null. Otherwise the listener is
     * registered for all nine callbacks and the zoom and my-location buttons are hidden. The base
     * map type id goes to setZoomLevel last, because that method uses googleMap directly.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        if (getMapContext() == null) {
            // Preconditions
            return;
        }

        this.googleMap = googleMap;

        this.googleMap.setOnCameraMoveListener(listener);
        this.googleMap.setOnCameraMoveStartedListener(listener);
        this.googleMap.setOnCameraIdleListener(listener);
        this.googleMap.setOnMapLoadedCallback(listener);
        this.googleMap.setOnMapClickListener(listener);
        this.googleMap.setOnMarkerClickListener(listener);
        this.googleMap.setOnMarkerDragListener(listener);
        this.googleMap.setOnPolylineClickListener(listener);
        this.googleMap.setOnMapLongClickListener(listener);
        this.viewportProvider = new ZoomRange(this.googleMap);

        final UiSettings settings = this.googleMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setMyLocationButtonEnabled(false);

        setZoomLevel(getTangram().getBaseMapType().getId());
    }

    /**
     * Starts and then resumes the MapView after the base class has handled onShow; onHide pauses
     * and then stops it in the reverse order.
     */
    @Override
    public void onShow() {
        super.onShow();

        if (this.mapView != null) {
            this.mapView.onStart();
            this.mapView.onResume();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        if (this.mapView != null) {
            this.mapView.onPause();
            this.mapView.onStop();
        }
    }

    /**
     * Does nothing when no view was created. Otherwise the listeners are cleared while googleMap
     * is still reachable, then the map reference is dropped, the tile overlay removed and the
     * MapView destroyed.
     */
    @Override
    public void onDestroyView() {
        if (this.mapView != null) {
            if (this.googleMap != null) {
                this.googleMap.setOnCameraMoveListener(null);
                this.googleMap.setOnCameraMoveStartedListener(null);
                this.googleMap.setOnMapLoadedCallback(null);
                this.googleMap.setOnMapClickListener(null);
                this.googleMap.setOnMarkerClickListener(null);
                this.googleMap.setOnPolylineClickListener(null);
                this.googleMap.setOnMapLongClickListener(null);
            }
            this.googleMap = null;
            if (this.tileOverlay != null)
                this.tileOverlay.remove();
            this.mapView.onDestroy();
            this.mapView = null;
        }
    }

    /**
     * Only the MapView writes its state into the bundle, and restoreState reads nothing back.
     */
    @Override
    public void saveState(@NonNull final Bundle cache) {
        if (this.mapView != null)
            this.mapView.onSaveInstanceState(cache);
    }

    @Override
    public void restoreState(@NonNull final Bundle cache) {
    }

    /**
     * {@inheritDoc} to transform from {@link org.melvario.location.GeoPoint2} to {@link android.graphics.Point}
     *
     * @return {@link MapProjection} - {@linkplain GoogleProjection}
     */
    @Nullable
    @Override
    protected MapProjection getLayerRegistry() {
        // A new GoogleProjection is made on every call, wrapping whatever googleMap holds at that
        // moment, which is null before onMapReady.
        return new GoogleProjection(this.googleMap);
    }

    @Override
    @NonNull
    public TimedMapPosition getCameraPosition() {
        // Needs both the map and the lazily built projection, and returns TimedMapPosition.NULL
        // until both exist.
        if (this.googleMap != null && this.projection != null)
            return this.projection.currentViewport(this.googleMap);
        return TimedMapPosition.NULL;
    }

    @Override
    protected void applyAction(MapUpdate update) {
        if (this.googleMap == null || update == null)
            // Preconditions
            return;
        final MapTangramFragment context = getMapContext();
        if (context == null)
            // Preconditions
            return;
        // The position flag takes priority and carries the zoom with it when both are set, and the
        // zoom alone uses zoomTo. The bound is read only when neither is set, so an update with
        // flags 2 and 8 moves to the centre and ignores the bound.
        final boolean setPos = update.hasFlag(2);
        final boolean setZoom = update.hasFlag(4);
        final boolean setBound = update.hasFlag(8);

        final CameraUpdate cameraUpdate;
        if (setPos) {
            // A null centre or a missing projection drops the whole update.
            if (Position2D.isNull(update.getCenter()) || this.projection == null)
                // Preconditions
                return;

            final GeoPoint2 point = update.getCenter();
            final LatLng latLng = this.projection.toLatLng(point.getLatitude(), point.getLongitude());
            if (setZoom) {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, update.getZoom());
            } else {
                cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
            }
        } else if (setZoom) {
            cameraUpdate = CameraUpdateFactory.zoomTo(update.getZoom());
        } else if (setBound) {
            final MapBound bounds = update.getBound();
            // An unusable bound or a missing projection drops the update. Otherwise each corner
            // goes through the projection's toLatLng, and the camera fits the resulting bounds
            // with 0 padding.
            if (MapBound.isUnusable(bounds) || this.projection == null)
                // Preconditions
                return;
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                    this.projection.toLatLng(bounds.getMinX(), bounds.getMinY()),
                    this.projection.toLatLng(bounds.getMaxX(), bounds.getMaxY())), 0);
        } else
            // Preconditions
            return;
        // MAP_STATE_CHANGED_TAG is cleared only after an update has been issued; every early return
        // above leaves it set. A duration of 0 or less applies the update without the duration
        // argument.
        if (update.getAnimateDuration() <= 0) {
            this.googleMap.moveCamera(cameraUpdate);
        } else {
            this.googleMap.animateCamera(cameraUpdate, update.getAnimateDuration(), null);
        }
        context.getModelDirect().clearChangeFlags(MapTangramModel.MAP_STATE_CHANGED_TAG);
    }

    /**
     * In the non-tile branch the argument is passed straight to setMapType. With the static flag
     * set, the base map switches to MAP_TYPE_NONE and a fresh GoogleTileProvider overlay is added
     * at zIndex 1 after the old one is removed. googleMap must already be assigned.
     */
    @Override
    protected void setZoomLevel(int zoom) {
        if (enabled) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            if (this.tileOverlay != null)
                this.tileOverlay.remove();
            final TileOverlayOptions options = new TileOverlayOptions()
                    .tileProvider(new GoogleTileProvider(getTangram()))
                    .zIndex(1.0F);
            this.tileOverlay = this.googleMap.addTileOverlay(options);
        } else {
            this.googleMap.setMapType(zoom);
        }
    }

    /**
     * Forwards the map's callbacks to the adapter, which it only holds weakly.
     */
    private static class MapListener implements GoogleMap.OnCameraIdleListener,
            GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener,
            GoogleMap.OnMapClickListener, GoogleMap.OnMapLoadedCallback,
            GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener,
            GoogleMap.OnMarkerDragListener, GoogleMap.OnPolylineClickListener {

        /**
         * Weak, so the map holding this listener does not keep the adapter alive; every callback
         * returns early once the adapter has been collected.
         */
        private final WeakReference<GoogleMapAdapter> mapRef;

        MapListener(GoogleMapAdapter map) {
            this.mapRef = new WeakReference<>(map);
        }

        /**
         * Under the adapter's write lock, builds the projection only the first time but attaches
         * it as the renderer on every load.
         */
        @Override
        public void onMapLoaded() {
            final GoogleMapAdapter map = this.mapRef.get();
            if (map == null)
                // Preconditions
                return;
            map.lock.writeLock().lock();
            try {
                if (map.projection == null)
                    map.projection = new GoogleMapOverlay(map.googleMap);
                map.attachRenderer(map.projection);
            } finally {
                map.lock.writeLock().unlock();
            }
        }

        /**
         * If no renderer is attached yet, a new projection replaces the current one and is
         * attached under the write lock. The viewport is then read outside the lock and reported
         * as the end of a camera change.
         */
        @Override
        public void onCameraIdle() {
            final GoogleMapAdapter map = this.mapRef.get();
            if (map == null)
                // Preconditions
                return;
            final MapTangramFragment context = map.getMapContext();
            if (context == null)
                // Preconditions
                return;
            map.lock.writeLock().lock();
            try {
                if (map.getRenderer() == null) {
                    map.projection = new GoogleMapOverlay(map.googleMap);
                    map.attachRenderer(map.projection);
                }
            } finally {
                map.lock.writeLock().unlock();
            }
            final TimedMapPosition state = map.projection.currentViewport(map.googleMap);
            context.getContentView().getLayerController().getEventListener().onMapStatusFinish(state);
        }

        /**
         * Reports each intermediate camera position as a status change; nothing is sent before a
         * projection exists.
         */
        @Override
        public void onCameraMove() {
            final GoogleMapAdapter map = this.mapRef.get();
            if (map == null)
                // Preconditions
                return;
            final MapTangramFragment context = map.getMapContext();
            if (context == null)
                // Preconditions
                return;
            if (map.projection == null)
                // Preconditions
                return;
            final TimedMapPosition state = map.projection.currentViewport(map.googleMap);
            context.getContentView().getLayerController().getEventListener().onMapStatusChange(state);
        }

        /**
         * The move reason is not used; when a move begins, the current viewport is passed to
         * shouldCluster.
         */
        @Override
        public void onCameraMoveStarted(int reason) {
            final GoogleMapAdapter map = this.mapRef.get();
            if (map == null)
                // Preconditions
                return;
            final MapTangramFragment context = map.getMapContext();
            if (context == null)
                // Preconditions
                return;
            if (map.projection == null)
                // Preconditions
                return;
            final TimedMapPosition state = map.projection.currentViewport(map.googleMap);
            context.getContentView().getLayerController().getEventListener().shouldCluster(state);
        }

        /**
         * A long press reports its world-coordinate position through onLocationStart, while a
         * plain tap in onMapClick uses onLocationUpdate.
         */
        @Override
        public void onMapLongClick(final LatLng latLng) {
            final GoogleMapAdapter map = this.mapRef.get();
            if (map == null)
                // Preconditions
                return;
            final MapTangramFragment context = map.getMapContext();
            if (context == null)
                // Preconditions
                return;
            if (map.projection == null)
                // Preconditions
                return;
            final GeoPoint2 geoPoint = map.projection.toGeoPoint(latLng);
            context.getContentView().getLayerController().getEventListener().onLocationStart(geoPoint);
        }

        @Override
        public void onMapClick(final LatLng latLng) {
            final GoogleMapAdapter map = this.mapRef.get();
            if (map == null)
                // Preconditions
                return;
            final MapTangramFragment context = map.getMapContext();
            if (context == null)
                // Preconditions
                return;
            if (map.projection == null)
                // Preconditions
                return;
            final GeoPoint2 geoPoint2 = map.projection.toGeoPoint(latLng);
            context.getContentView().getLayerController().getEventListener().onLocationUpdate(geoPoint2);
        }

        /**
         * The result of showItem goes back to the map. Under Google Maps rules, true consumes the
         * click and skips the default camera move and info window.
         */
        @Override
        public boolean onMarkerClick(final Marker marker) {
            final GoogleMapAdapter map = this.mapRef.get();
            if (map == null)
                // Preconditions
                return false;
            final MapTangramFragment context = map.getMapContext();
            if (context == null)
                // Preconditions
                return false;
            // The marker's tag is cast to String. A null one is logged and reported to
            // the map as not handled.
            final String markerId = (String) marker.getTag();
            if (markerId == null) {
                LogUtil.debug(map.getName(), "illegal marker: " + marker, null);
                return false;
            }
            final MapTangramView counter = context.getContentView();
            return counter.getLayerController().showItem(markerId);
        }

        /**
         * Tapping a polyline asks the layer controller to show the layer whose id is the
         * polyline's tag.
         */
        @Override
        public void onPolylineClick(Polyline polyline) {
            final GoogleMapAdapter map = this.mapRef.get();
            if (map == null)
                // Preconditions
                return;
            final MapTangramFragment context = map.getMapContext();
            if (context == null)
                // Preconditions
                return;
            // The polyline's tag is cast to String, and a null one is logged and ignored.
            final String layerId = (String) polyline.getTag();
            if (layerId == null) {
                LogUtil.debug(map.getName(), "illegal polyline : " + polyline, null);
                return;
            }

            final MapTangramView counter = context.getContentView();
            counter.getLayerController().showLayer(layerId);
        }

        /**
         * A drag runs in three steps keyed by the marker's String tag. The start hides the item,
         * each move passes the converted position to setLocation, and the end passes the final
         * position to unsetLocation.
         */
        @Override
        public void onMarkerDragStart(final Marker marker) {
            final GoogleMapAdapter map = this.mapRef.get();
            if (map == null)
                // Preconditions
                return;
            final MapTangramFragment context = map.getMapContext();
            if (context == null)
                // Preconditions
                return;
            final String markerId = (String) marker.getTag();
            if (markerId == null) {
                LogUtil.debug(map.getName(), "illegal marker: " + marker, null);
                return;
            }
            final MapTangramView counter = context.getContentView();
            counter.getLayerController().hideItem(markerId);
        }

        @Override
        public void onMarkerDrag(final Marker marker) {
            final GoogleMapAdapter map = this.mapRef.get();
            if (map == null)
                // Preconditions
                return;
            final MapTangramFragment context = map.getMapContext();
            if (context == null)
                // Preconditions
                return;
            final String markerId = (String) marker.getTag();
            if (markerId == null) {
                LogUtil.debug(map.getName(), "illegal marker: " + marker, null);
                return;
            }

            final MapTangramView counter = context.getContentView();
            counter.getLayerController().setLocation(markerId, map.projection.toGeoPoint(marker.getPosition()));
        }

        @Override
        public void onMarkerDragEnd(final Marker marker) {
            final GoogleMapAdapter map = this.mapRef.get();
            if (map == null)
                // Preconditions
                return;
            final MapTangramFragment context = map.getMapContext();
            if (context == null)
                // Preconditions
                return;
            final String markerId = (String) marker.getTag();
            if (markerId == null) {
                LogUtil.debug(map.getName(), "illegal marker: " + marker, null);
                return;
            }

            final MapTangramView counter = context.getContentView();
            counter.getLayerController().unsetLocation(markerId, map.projection.toGeoPoint(marker.getPosition()));
        }
    }

    /**
     * Reports the map's zoom limits as the whole numbers inside them, rounding the minimum up and
     * the maximum down; limits of 2.5 and 21.5 give 3 and 21.
     */
    private class ZoomRange extends ScaleGestureListener {

        @NonNull
        private final GoogleMap googleMap;

        ZoomRange(@NonNull GoogleMap map) {
            this.googleMap = map;
        }

        @NonNull
        @Override
        public Pair<Integer, Integer> getRange() {
            return new Pair<>((int) Math.ceil(this.googleMap.getMinZoomLevel()), (int) Math.floor(this.googleMap.getMaxZoomLevel()));
        }
    }
}
