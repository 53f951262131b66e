/*
 * Adapts an AMap MapView to the BaseMapController contract. createView inflates and configures the
 * view and registers one listener object for all map events. onShow, onHide and onDestroyView
 * forward to the view's onResume, onPause and onDestroy. applyAction turns a MapUpdate into an
 * immediate or animated camera change. Map events reach the fragment's layer controller through a
 * static listener that holds this adapter weakly. The AMapLayer in projection converts coordinates
 * and snapshots camera state; it is built in createView, rebuilt in onMapLoaded if absent, and
 * then attached as the renderer under the base class's write lock.
 */
package com.melvario.yomemory.common.map.amap;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.map.BaseMapController;
import com.melvario.yomemory.common.map.MapProjection;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.map.position.TimedMapPosition;
import com.melvario.yomemory.common.ui.RangeChecker;

import java.lang.ref.WeakReference;

import org.melvario.location.GeoPoint2;
import org.melvario.location.GeoPoint3D;
import org.melvario.location.Position2D;
import org.melvario.model.Pair;
import org.melvario.ui.StateHandler;
import org.melvario.util.LogUtil;

public class AMapAdapter extends BaseMapController implements StateHandler {
    /**
     * Static nested class with a weak back-reference, so the map's listener registrations do not
     * keep this adapter reachable.
     */
    private final AMapEventListener listener = new AMapEventListener(this);
    private MapView mapView;
    /**
     * Set in createView and cleared in onDestroyView; most methods check it for null before use.
     */
    AMap map;
    private AMapLayer projection;
    /**
     * Created in createView; getScroller returns whatever is stored here.
     */
    private ZoomRangeProvider zoomRange;

    public AMapAdapter(MapTangramFragment context) {
        super(context);
    }

    @NonNull
    @Override
    public RangeChecker getScroller() {
        return zoomRange;
    }

    @Nullable
    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // Returns null without building anything when the fragment, its owner or its activity is
        // missing.
        MapTangramFragment context = getMapContext();
        if (context == null) {
            return null;
        }
        if (context.getOwner() == null) {
            return null;
        }
        if (context.getActivity() == null) {
            return null;
        }

        try {
            mapView = (MapView) inflater.inflate(R.layout.map_amap_mapview, null);
            map = mapView.getMap();
            UiSettings uiSettings = map.getUiSettings();
            uiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_LEFT);
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setScaleControlsEnabled(true);

            map.setOnCameraChangeListener(listener);
            map.setOnMapLoadedListener(listener);
            map.setOnMapClickListener(listener);
            map.setOnMarkerClickListener(listener);
            map.setOnMarkerDragListener(listener);
            map.setOnMapLongClickListener(listener);
            map.setOnMapTouchListener(listener);

            // Built before onCreate so that camera and load callbacks fired afterwards find a
            // projection.
            projection = new AMapLayer(map);
            this.zoomRange = new ZoomRangeProvider(map);

            // A null bundle means the view starts without restored state.
            mapView.onCreate(null);
            // The base map type id is passed to setZoomLevel, which applies it with setMapType;
            // this needs map to be set, hence it comes last.
            setZoomLevel(getTangram().getBaseMapType().getId());
        } catch (Throwable e) {
            // Any failure during inflation or setup is logged and yields no view; mapView is
            // cleared so lifecycle forwarding becomes a no-op.
            LogUtil.error(getName(), "inflate map view failed", e);
            this.mapView = null;
            return null;
        }
        return mapView;
    }

    @Override
    public void onShow() {
        super.onShow();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        // Guarded by mapView, so a second call does nothing. Listeners are detached and map is
        // nulled before the view is destroyed.
        if (mapView != null) {
            map.setOnCameraChangeListener(null);
            map.setOnMapLoadedListener(null);
            map.setOnMapClickListener(null);
            map.setOnMarkerClickListener(null);
            map.setOnMapLongClickListener(null);
            map.setOnMapTouchListener(null);
            map = null;

            mapView.onDestroy();
            mapView = null;
        }
    }

    @Override
    @Nullable
    protected MapProjection getLayerRegistry() {
        // Builds a new projection wrapper around the current map on every call.
        return new AMapProjection(map);
    }

    @Override
    @NonNull
    public TimedMapPosition getCameraPosition() {
        if (map == null) {
            // Without a map, the NULL sentinel position is returned instead of null.
            return TimedMapPosition.NULL;
        }
        return projection.currentMapState(map);
    }

    @Override
    protected void applyAction(MapUpdate mapUpdate) {
        if (map == null || mapUpdate == null) {
            return;
        }
        MapTangramFragment context = getMapContext();
        if (context == null) {
            return;
        }
        // Precedence is center, then zoom alone, then bound; with none of these flags nothing
        // happens.
        boolean center = mapUpdate.hasFlag(2);
        boolean zoom = mapUpdate.hasFlag(4);
        boolean bound = mapUpdate.hasFlag(8);

        // Read before any move, so a center-only update keeps the zoom the map has now.
        float currentZoom = getCameraPosition().getZoom();
        final float newZoom = mapUpdate.getZoom();
        int duration = mapUpdate.getAnimateDuration();
        GeoPoint3D geoPoint = mapUpdate.getCenter();
        CameraUpdate cameraAction;
        if (center) {
            // A null center aborts the whole update, even if zoom is also requested.
            if (Position2D.isNull(geoPoint)) {
                return;
            }
            LatLng gCoord = projection.toLatLng(geoPoint);
            // Animated center changes keep the current zoom while panning. The requested zoom is
            // applied with a non-animated move only if the animation finishes, and a cancelled
            // animation leaves the zoom unchanged. This path returns here, so the change flags
            // below are left as they are.
            if (duration > 0) {
                // animate to the new center first, then apply the requested zoom
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(gCoord, currentZoom),
                        duration,
                        zoom ? new AMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                AMapAdapter.this.map.moveCamera(
                                        CameraUpdateFactory.zoomTo(newZoom));
                            }

                            @Override
                            public void onCancel() {

                            }
                        } : null);
                return;
            }
            // With no duration the center and zoom are set in one step: for example, center plus
            // zoom 15 moves straight to newLatLngZoom(center, 15).
            cameraAction = CameraUpdateFactory
                    .newLatLngZoom(gCoord, zoom ? newZoom : currentZoom);
        } else if (zoom) {
            cameraAction = CameraUpdateFactory.zoomTo(newZoom);
        } else if (bound) {
            MapBound mapBound = mapUpdate.getBound();
            if (MapBound.isUnusable(mapBound)) {
                return;
            }
            // The bounds are built from the two corner points of the MapBound and fitted with zero
            // padding.
            cameraAction = CameraUpdateFactory.newLatLngBounds(
                    new LatLngBounds.Builder()
                            .include(projection.toLatLng(mapBound.getMinX(), mapBound.getMinY()))
                            .include(projection.toLatLng(mapBound.getMaxX(), mapBound.getMaxY()))
                            .build(),
                    0);
        } else {
            return;
        }
        // A non-positive duration moves instantly; otherwise the same update is animated without a
        // callback.
        if (duration <= 0) {
            map.moveCamera(cameraAction);
        } else {
            map.animateCamera(cameraAction, duration, null);
        }
        // Clears the fragment model's map-state change flag once a move or animation has been
        // issued.
        MapTangramModel modelDirect = context.getModelDirect();
        modelDirect.clearChangeFlags(MapTangramModel.MAP_STATE_CHANGED_TAG);
    }

    @Override
    protected void setZoomLevel(int zoomLevel) {
        // Requires map to be non-null.
        map.setMapType(zoomLevel);
    }

    @Override
    public void saveState(@NonNull Bundle outState) {
        // Only forwards to the view while it exists; restoreState adds nothing of its own.
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void restoreState(@NonNull Bundle savedInstanceState) {
    }

    @NonNull
    @Override
    public String getName() {
        return "AMapAdapter";
    }

    /**
     * Each callback first resolves the adapter and then its fragment, and silently drops the event
     * if either is gone. Marker callbacks expect the marker's attached object to be a String id:
     * null ids are logged and ignored, and any other type makes the cast throw.
     */
    private static class AMapEventListener implements AMap.OnCameraChangeListener,
            AMap.OnMapClickListener, AMap.OnMapLoadedListener,
            AMap.OnMapLongClickListener, AMap.OnMapTouchListener, AMap.OnMarkerClickListener,
            AMap.OnMarkerDragListener {
        private final WeakReference<AMapAdapter> owner;

        AMapEventListener(@NonNull AMapAdapter owner) {
            this.owner = new WeakReference<AMapAdapter>(owner);
        }

        @Override
        public void onMapLoaded() {
            AMapAdapter self = owner.get();
            if (self == null) {
                return;
            }
            if (self.getMapContext() == null) {
                return;
            }

            // Uses the base controller's lock, so attaching the renderer cannot interleave with
            // other holders of that lock.
            self.lock.writeLock().lock();
            try {
                if (self.projection == null) {
                    self.projection = new AMapLayer(self.map);
                }
                self.attachRenderer(self.projection);
            } finally {
                self.lock.writeLock().unlock();
            }
        }

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            AMapAdapter self = owner.get();
            if (self == null) {
                return;
            }
            MapTangramFragment context = self.getMapContext();
            if (context == null) {
                return;
            }
            // Snapshots the live camera through the projection instead of using the SDK's
            // CameraPosition argument.
            TimedMapPosition mapPos = self.projection.currentMapState(self.map);
            context.getContentView().getLayerController().getEventListener()
                    .onMapStatusChange(mapPos);
        }

        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            AMapAdapter self = owner.get();
            if (self == null) {
                return;
            }
            MapTangramFragment context = self.getMapContext();
            if (context == null) {
                return;
            }
            TimedMapPosition mapPos = self.projection.currentMapState(self.map);
            context.getContentView().getLayerController().getEventListener()
                    .onMapStatusFinish(mapPos);
        }

        @Override
        public void onMapClick(LatLng latLng) {
            AMapAdapter self = owner.get();
            if (self == null) {
                return;
            }
            MapTangramFragment context = self.getMapContext();
            if (context == null) {
                return;
            }
            GeoPoint2 mapPoint = self.projection.toGeoPoint(latLng);
            context.getContentView().getLayerController().getEventListener()
                    .onLocationUpdate(mapPoint);
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            AMapAdapter self = owner.get();
            if (self == null) {
                return false;
            }
            MapTangramFragment context = self.getMapContext();
            if (context == null) {
                return false;
            }
            // Returning false for unidentified markers leaves the click to the map's default
            // handling; otherwise the layer controller's showItem result decides.
            String oid = (String) marker.getObject();
            if (oid == null) {
                LogUtil.debug(self.getName(), "illegal marker: " + marker, null);
                return false;
            }
            return context.getContentView().getLayerController().showItem(oid);
        }

        @Override
        public void onMarkerDragStart(Marker marker) {
            AMapAdapter self = owner.get();
            if (self == null) {
                return;
            }
            MapTangramFragment context = self.getMapContext();
            if (context == null) {
                return;
            }
            String oid = (String) marker.getObject();
            if (oid == null) {
                LogUtil.debug(self.getName(), "illegal marker: " + marker, null);
                return;
            }
            // Dragging hides the item's normal presentation; onMarkerDrag then reports each
            // position and onMarkerDragEnd reports the final one.
            context.getContentView().getLayerController().hideItem(oid);
        }

        @Override
        public void onMarkerDrag(Marker marker) {
            AMapAdapter self = owner.get();
            if (self == null) {
                return;
            }
            MapTangramFragment context = self.getMapContext();
            if (context == null) {
                return;
            }
            String oid = (String) marker.getObject();
            if (oid == null) {
                LogUtil.debug(self.getName(), "illegal marker: " + marker, null);
                return;
            }
            context.getContentView().getLayerController()
                    .setLocation(oid, self.projection.toGeoPoint(marker.getPosition()));
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            AMapAdapter self = owner.get();
            if (self == null) {
                return;
            }
            MapTangramFragment context = self.getMapContext();
            if (context == null) {
                return;
            }
            String oid = (String) marker.getObject();
            if (oid == null) {
                LogUtil.debug(self.getName(), "illegal marker: " + marker, null);
                return;
            }
            context.getContentView().getLayerController().unsetLocation(oid,
                    self.projection.toGeoPoint(marker.getPosition()));
        }

        @Override
        public void onMapLongClick(LatLng latLng) {
            AMapAdapter self = owner.get();
            if (self == null) {
                return;
            }
            MapTangramFragment context = self.getMapContext();
            if (context == null) {
                return;
            }
            GeoPoint2 mapPoint = self.projection.toGeoPoint(latLng);
            context.getContentView().getLayerController().getEventListener()
                    .onLocationStart(mapPoint);
        }

        @Override
        public void onTouch(MotionEvent motionEvent) {
            AMapAdapter self = owner.get();
            if (self == null) {
                return;
            }
            MapTangramFragment context = self.getMapContext();
            if (context == null) {
                return;
            }
            context.getContentView().getLayerController().getEventListener()
                    .onTouchEvent(motionEvent);
        }
    }

    /**
     * Non-static inner class backing getScroller; the zoom bounds are read from the map on each
     * call. For example, levels 3.0 to 19.5 give the range (3, 19).
     */
    private class ZoomRangeProvider extends ScaleGestureListener {
        @NonNull
        final AMap map;

        ZoomRangeProvider(@NonNull AMap map) {
            super();
            this.map = map;
        }

        @NonNull
        @Override
        public Pair<Integer, Integer> getRange() {
            // rounded inward so both ends stay within the map's supported zoom levels
            return new Pair<Integer, Integer>(
                    (int) Math.ceil(map.getMinZoomLevel()),
                    (int) Math.floor(map.getMaxZoomLevel()));
        }
    }
}
