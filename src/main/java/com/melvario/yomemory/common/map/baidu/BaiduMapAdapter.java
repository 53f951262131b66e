/*
 * Connects the Baidu map SDK to the app's map framework: it creates or reuses a MapView, forwards
 * the view's show, hide and destroy steps, and turns the framework's map updates into Baidu
 * map-status changes. createView must run first, since it sets mapView, map, the coordinate
 * converter and the zoom range that the other methods read. One listener object receives every
 * Baidu map callback, converts Baidu coordinates and statuses through the coordinate converter,
 * and hands them to the fragment's layer controller or its event listener. When the activity holds
 * a view registry, the MapView is stored there under the fragment owner's class name so a later
 * createView can reattach it instead of inflating a new one; otherwise onDestroyView destroys the
 * view directly.
 */
package com.melvario.yomemory.common.map.baidu;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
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

import org.melvario.app.ViewRegistry;
import org.melvario.app.ViewRegistryHolder;
import org.melvario.location.GeoPoint2;
import org.melvario.location.Position2D;
import org.melvario.model.Pair;
import org.melvario.ui.StateHandler;
import org.melvario.util.LogUtil;

public class BaiduMapAdapter extends BaseMapController implements StateHandler {

    /**
     * Handler for MapView instances in a view registry: any MapView passed to onViewRemoved gets
     * onDestroy, so a view kept in a registry is destroyed when the registry removes it rather
     * than in onDestroyView.
     */
    private static final ViewRegistry.ViewHandler<MapView> destroyer = new ViewRegistry.ViewHandler<MapView>() {
        @Override
        public Class<MapView> getViewClass() {
            return MapView.class;
        }

        @Override
        public void onViewRemoved(MapView mapView) {
            mapView.onDestroy();
        }

    };
    /**
     * The same instance is set as every map listener in createView and removed in onDestroyView.
     */
    private final BaiduMapListener eventListener = new BaiduMapListener(this);
    private MapView mapView;
    /**
     * Set in createView and cleared in onDestroyView; applyAction and getCameraPosition return
     * early or a null position while it is null.
     */
    BaiduMap map;
    /**
     * Converts between Baidu LatLng or MapStatus and the app's GeoPoint2 and TimedMapPosition; the
     * listener callbacks use it without a null check.
     */
    private BaiduMapLayer coordinateConverter;
    private BaiduZoomRange zoomRange;

    public BaiduMapAdapter(MapTangramFragment fragment) {
        super(fragment);
    }

    @Nullable
    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        // Without a fragment, fragment owner or activity, no view is built and null is returned.
        final MapTangramFragment fragment = getMapContext();
        if (fragment == null) {
            return null;
        }
        final Object fragmentOwner = fragment.getOwner();
        if (fragmentOwner == null) {
            return null;
        }

        final Activity activity = fragment.getActivity();

        if (activity == null) {
            return null;
        }

        // Key under which the registry stores the MapView; onDestroyView detaches with the same
        // key, so owners of the same class share one stored view.
        final String viewNamespace = fragmentOwner.getClass().getName();

        final ViewRegistry registry;
        if (ViewRegistryHolder.class.isInstance(activity)) {
            registry = ((ViewRegistryHolder) activity).getViewRegistry();
            // The destroyer is registered on each createView that finds a registry.
            registry.register(destroyer);
            final View view = registry.getView(viewNamespace);
            // A stored view is reused and attached to container, which skips inflation and the
            // logo and zoom-control setup below.
            if (view != null) {
                mapView = (MapView) view;
                coordinateConverter = new BaiduMapLayer(mapView.getMap());
                attachRenderer(coordinateConverter);
                registry.attachView(viewNamespace, mapView, container);
            }
        } else {
            registry = null;
        }

        if (mapView == null) {
            // Inflated with no parent; with a registry, the registry attaches it to container, and
            // without one the view is only returned to the caller. Any failure during inflation is
            // logged, leaves mapView null and returns null.
            try {
                mapView = (MapView) inflater.inflate(R.layout.map_baidu_mapview, null);
                if (registry != null) {
                    registry.attachView(viewNamespace, mapView, container);
                }
            } catch (Throwable e) {
                LogUtil.error(getName(), "inflate map view failed", e);
                mapView = null;
                return null;
            }
            // Applied only to freshly inflated views; a reused view keeps the settings from when
            // it was first built.
            mapView.setLogoPosition(LogoPosition.logoPostionleftBottom);
            mapView.showZoomControls(false);
        }

        // Listeners are set on fresh and reused views alike, because onDestroyView removed them
        // from the view's map.
        map = mapView.getMap();

        map.setOnMapStatusChangeListener(eventListener);

        map.setOnMapLoadedCallback(eventListener);
        map.setOnMapClickListener(eventListener);
        map.setOnMarkerClickListener(eventListener);
        map.setOnMarkerDragListener(eventListener);
        map.setOnPolylineClickListener(eventListener);
        map.setOnMapLongClickListener(eventListener);
        map.setOnMapDoubleClickListener(eventListener);
        map.setOnMapTouchListener(eventListener);

        // The converter and zoom range are rebuilt for the current map on every createView call.
        coordinateConverter = new BaiduMapLayer(map);
        zoomRange = new BaiduZoomRange(map);
        map.setMapType(getTangram().getBaseMapType().getId());
        return mapView;
    }

    @Nullable
    @Override
    protected MapProjection getLayerRegistry() {
        // Builds a new projection over the current map on each call.
        return new BaiduProjection(map);
    }

    /**
     * Single receiver for all Baidu map callbacks, forwarding each to the adapter's fragment.
     */
    private static class BaiduMapListener implements
            BaiduMap.OnMapClickListener,
            BaiduMap.OnMapDoubleClickListener,
            BaiduMap.OnMapLoadedCallback,
            BaiduMap.OnMapLongClickListener,
            BaiduMap.OnMapStatusChangeListener,
            BaiduMap.OnMapTouchListener,
            BaiduMap.OnMarkerClickListener,
            BaiduMap.OnMarkerDragListener,
            BaiduMap.OnPolylineClickListener {

        /**
         * Held weakly so the listener, which the map keeps, does not keep the adapter alive; once
         * the adapter is collected every callback does nothing or returns false.
         */
        private final WeakReference<BaiduMapAdapter> adapterRef;

        BaiduMapListener(BaiduMapAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Each callback starts this way: with no adapter or fragment the event is dropped.
            BaiduMapAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return false;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return false;
            }

            // Only map items whose extra bundle carries a "MAP_LAYER_ITEM_ID" string are handled;
            // items without a bundle or id return false.
            Bundle bundle = marker.getExtraInfo();
            if (bundle == null) {
                return false;
            }

            String id = bundle.getString("MAP_LAYER_ITEM_ID", null);
            if (id == null) {
                LogUtil.debug(adapter.getName(), "illegal marker: " + marker, null);
                return false;
            }

            MapTangramView view = fragment.getContentView();
            // The layer controller's answer is returned to the SDK as whether the click was
            // handled.
            return view.getLayerController().showItem(id);
        }

        @Override
        public void onMarkerDragStart(Marker marker) {

            BaiduMapAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }

            Bundle bundle = marker.getExtraInfo();
            if (bundle == null) {
                return;
            }

            String id = bundle.getString("MAP_LAYER_ITEM_ID", null);
            if (id == null) {
                LogUtil.debug(adapter.getName(), "illegal marker: " + marker, null);
                return;
            }

            MapTangramView view = fragment.getContentView();
            // The item is hidden while its marker is being dragged.
            view.getLayerController().hideItem(id);
        }

        @Override
        public void onMarkerDrag(Marker marker) {
            BaiduMapAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }

            Bundle bundle = marker.getExtraInfo();
            if (bundle == null) {
                return;
            }

            String id = bundle.getString("MAP_LAYER_ITEM_ID", null);
            if (id == null) {
                LogUtil.debug(adapter.getName(), "illegal marker: " + marker, null);
                return;
            }

            MapTangramView view = fragment.getContentView();
            // Each drag step converts the marker's current Baidu position to a GeoPoint2 and sends
            // it as the item's location.
            view.getLayerController().setLocation(id, adapter.coordinateConverter.toGeoPoint(marker.getPosition()));
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            BaiduMapAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }

            Bundle bundle = marker.getExtraInfo();
            if (bundle == null) {
                return;
            }

            String id = bundle.getString("MAP_LAYER_ITEM_ID", null);
            if (id == null) {
                LogUtil.debug(adapter.getName(), "illegal marker: " + marker, null);
                return;
            }

            MapTangramView view = fragment.getContentView();
            // The final dropped position is passed with unsetLocation, ending the drag for that
            // item.
            view.getLayerController().unsetLocation(id, adapter.coordinateConverter.toGeoPoint(marker.getPosition()));
        }

        @Override
        public boolean onPolylineClick(Polyline polyline) {

            BaiduMapAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return false;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return false;
            }
            Bundle bundle = polyline.getExtraInfo();

            if (bundle == null) {
                return false;
            }

            String id = bundle.getString("MAP_LAYER_ITEM_ID", null);
            if (id == null) {
                LogUtil.debug(adapter.getName(), "illegal polyline : " + polyline, null);
                return false;
            }

            MapTangramView view = fragment.getContentView();
            // A polyline's id is treated as a layer id, so a click shows the whole layer rather
            // than one item.
            return view.getLayerController().showLayer(id);
        }

        @Override
        public void onMapStatusChangeStart(MapStatus status) {
            BaiduMapAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }
            // At the start of a camera move the current position is passed to shouldCluster.
            TimedMapPosition position = adapter.coordinateConverter.toMapState(status);
            fragment.getContentView().getLayerController().getEventListener()
                    .shouldCluster(position);
        }

        @Override
        public void onMapStatusChangeStart(MapStatus status, int reason) {
            // Reason codes 2 and 3 return without notifying; any other reason is handled the same
            // as the one-argument onMapStatusChangeStart.
            switch (reason) {
                case 2:
                    return;
                case 3:
                    return;
                default:
                    BaiduMapAdapter adapter = adapterRef.get();
                    if (adapter == null) {
                        return;
                    }
                    MapTangramFragment fragment = adapter.getMapContext();
                    if (fragment == null) {
                        return;
                    }
                    TimedMapPosition position = adapter.coordinateConverter.toMapState(status);
                    fragment.getContentView().getLayerController().getEventListener()
                            .shouldCluster(position);
            }
        }

        @Override
        public void onMapStatusChange(MapStatus status) {
            BaiduMapAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }
            TimedMapPosition position = adapter.coordinateConverter.toMapState(status);
            // Each intermediate status during a move is forwarded as onMapStatusChange, and the
            // final one below as onMapStatusFinish.
            fragment.getContentView().getLayerController().getEventListener()
                    .onMapStatusChange(position);
        }

        @Override
        public void onMapStatusChangeFinish(MapStatus status) {
            BaiduMapAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }
            TimedMapPosition position = adapter.coordinateConverter.toMapState(status);
            fragment.getContentView().getLayerController().getEventListener()
                    .onMapStatusFinish(position);
        }

        @Override
        public void onMapClick(LatLng latLng) {
            BaiduMapAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }
            // Single click, double click and long click send the converted point as
            // onLocationUpdate, onLocationStop and onLocationStart respectively.
            GeoPoint2 point = adapter.coordinateConverter.toGeoPoint(latLng);
            fragment.getContentView().getLayerController().getEventListener().onLocationUpdate(point);
        }

        @Override
        public void onMapDoubleClick(LatLng latLng) {
            BaiduMapAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }
            GeoPoint2 point = adapter.coordinateConverter.toGeoPoint(latLng);
            fragment.getContentView().getLayerController().getEventListener()
                    .onLocationStop(point);
        }

        @Override
        public void onMapLoaded() {
            BaiduMapAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }
            // The write lock covers the mapView check, the converter creation and the renderer
            // attach together; the finally block releases it on the early return as well.
            adapter.lock.writeLock().lock();
            //noinspection TryFinallyCanBeTryWithResources
            try {
                // The view may already have been released by onDestroyView before the load
                // callback arrives.
                if (adapter.mapView == null) {
                    return;
                }
                // The converter is created here only if none exists yet.
                if (adapter.coordinateConverter == null) {
                    adapter.coordinateConverter = new BaiduMapLayer(adapter.mapView.getMap());
                }

                adapter.attachRenderer(adapter.coordinateConverter);
                final int width = adapter.mapView.getWidth();
                final int height = adapter.mapView.getHeight();
                // Places the scale control 80 px left of the horizontal center and 80 px above the
                // bottom; a 1080 by 1920 view gives the point (460, 1840).
                adapter.mapView.setScaleControlPosition(new Point(width / 2 - 80, height - 80));
            } finally {
                adapter.lock.writeLock().unlock();
            }
        }

        @Override
        public void onMapLongClick(LatLng latLng) {
            BaiduMapAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }
            GeoPoint2 point = adapter.coordinateConverter.toGeoPoint(latLng);
            fragment.getContentView().getLayerController().getEventListener()
                    .onLocationStart(point);
        }

        @Override
        public void onTouch(MotionEvent motionEvent) {
            BaiduMapAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }
            // Raw touch events go to the event listener unchanged.
            fragment.getContentView().getLayerController().getEventListener().onTouchEvent(motionEvent);
        }

        @Override
        public boolean onMapPoiClick(MapPoi mapPoi) {
            // POI clicks are not handled and return false.
            return false;
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // The field is read once into a local, so the null check and the call use the same view.
        final MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        final MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        final MapView mapView = this.mapView;
        // Nothing to release when no view was created or it was already released.
        if (mapView == null) {
            return;
        }

        // Listeners are removed before the fields are dropped, so the map stops calling into the
        // listener.
        map.setOnMapStatusChangeListener(null);
        map.setOnMapLoadedCallback(null);
        map.setOnMapClickListener(null);
        map.setOnMarkerClickListener(null);
        map.setOnMarkerDragListener(null);
        map.setOnPolylineClickListener(null);
        map.setOnMapLongClickListener(null);
        map.setOnMapDoubleClickListener(null);
        map.setOnMapTouchListener(null);
        // With both fields null, applyAction, getCameraPosition, saveState, restoreState and
        // onMapLoaded return early until createView runs again.
        map = null;
        this.mapView = null;

        // The local copy of mapView is still used below for detaching or destroying. If the
        // fragment, its owner or its activity is gone, the view is neither detached nor destroyed.
        final MapTangramFragment fragment = getMapContext();
        if (fragment == null) {
            return;
        }
        Activity activity = fragment.getActivity();
        Object fragmentOwner = fragment.getOwner();
        if (fragmentOwner == null || activity == null) {
            return;
        }
        // With a registry the view is only detached and stays stored for the next createView with
        // the same key; otherwise it is destroyed here.
        if (ViewRegistryHolder.class.isInstance(activity)) {
            final String viewNamespace = fragmentOwner.getClass().getName();
            ((ViewRegistryHolder) activity).getViewRegistry().detachView(viewNamespace);
        } else {
            mapView.onDestroy();
        }
    }

    @Override
    public void restoreState(@NonNull Bundle state) {
        // Reads the status written by saveState under "MapStatus"; it applies without animation,
        // and is dropped if no view exists yet.
        MapStatus status = state.getParcelable("MapStatus");
        if (status == null) {
            return;
        }
        MapView mapView = this.mapView;
        if (mapView == null) {
            return;
        }
        mapView.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(status));
    }

    @Override
    public void saveState(@NonNull Bundle outState) {
        MapView mapView = this.mapView;
        if (mapView == null) {
            return;
        }
        // Stores the map's current status under the key restoreState reads; nothing is written
        // when no view exists.
        outState.putParcelable("MapStatus", mapView.getMap().getMapStatus());
    }

    @Override
    protected void applyAction(MapUpdate action) {
        // Each early return skips the flag clearing at the end, so the update stays flagged as
        // pending.
        if (map == null) {
            return;
        }
        if (action == null) {
            return;
        }
        MapTangramFragment fragment = getMapContext();
        if (fragment == null) {
            return;
        }

        // change flags: 2 = position, 4 = zoom, 8 = bound
        final boolean hasPosition = action.hasFlag(2);
        final boolean hasZoom = action.hasFlag(4);
        final boolean hasBound = action.hasFlag(8);
        MapStatusUpdate mapStatusUpdate;
        // Flags choose the update: only bound (8) fits the camera to the bounds; position (2) with
        // zoom (4) uses newLatLngZoom; position alone uses newLatLng; zoom alone uses zoomTo.
        if ((!hasPosition && !hasZoom)) {
            if (!hasBound) {
                return;
            }
            MapBound b = action.getBound();
            // Bounds unusable per MapBound.isUnusable end the call; otherwise the min and max
            // corners are converted from GPS and both included, so the built bounds span them.
            if (MapBound.isUnusable(b)) {
                return;
            }
            mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(
                    new LatLngBounds.Builder()
                            .include(coordinateConverter.gpsToLatLng(b.getMinX(), b.getMinY()))
                            .include(coordinateConverter.gpsToLatLng(b.getMaxX(), b.getMaxY()))
                            .build());
        } else if (hasPosition) {
            // A null center ends the call even when the zoom flag is set.
            if (Position2D.isNull(action.getCenter())) {
                return;
            }
            final LatLng latLng = coordinateConverter.toLatLng(action.getCenter());
            if (hasZoom) {
                mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(latLng, action.getZoom());
            } else {
                mapStatusUpdate = MapStatusUpdateFactory.newLatLng(latLng);
            }
        } else {
            mapStatusUpdate = MapStatusUpdateFactory.zoomTo(action.getZoom());
        }
        // A duration of zero or less applies the status at once; a positive one animates over that
        // duration.
        if (action.getAnimateDuration() <= 0) {
            map.setMapStatus(mapStatusUpdate);
        } else {
            map.animateMapStatus(mapStatusUpdate, action.getAnimateDuration());
        }
        // Clears the map-state change flags on the fragment's model once the update has been given
        // to the map.
        fragment.getModelDirect().clearChangeFlags(MapTangramModel.MAP_STATE_CHANGED_TAG);
    }

    @Override
    protected void setZoomLevel(int zoomLevel) {
        map.setMapType(zoomLevel);
    }

    @NonNull
    @Override
    public TimedMapPosition getCameraPosition() {
        // Before createView or after onDestroyView the null position is returned.
        if (map == null) {
            return TimedMapPosition.NULL;
        }
        MapStatus status = map.getMapStatus();
        return coordinateConverter.toMapState(status);
    }

    @NonNull
    @Override
    public RangeChecker getScroller() {
        // Returns the zoom range built in createView.
        return zoomRange;
    }

    /**
     * Reports the map's zoom limits as a whole-number range.
     */
    private class BaiduZoomRange extends ScaleGestureListener {

        @NonNull
        final BaiduMap map;

        BaiduZoomRange(@NonNull BaiduMap map) {
            this.map = map;
        }

        @NonNull
        @Override
        public Pair<Integer, Integer> getRange() {
            // Rounds the limits inward so both ends stay within the map's range; limits of 3.5 and
            // 21.0 give (4, 21).
            int min = (int) Math.ceil(map.getMinZoomLevel());
            int max = (int) Math.floor(map.getMaxZoomLevel());
            return new Pair<>(min, max);
        }
    }

    @NonNull
    @Override
    public String getName() {
        // Also used as the log tag by the listener and createView.
        return "BaiduMapAdapter";
    }

}
