package com.melvario.yomemory.common.map.osm;

import android.app.Activity;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.map.BaseMapController;
import com.melvario.yomemory.common.map.MapProjection;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.MapTangramView;
import com.melvario.yomemory.common.map.TileUrlProvider;
import com.melvario.yomemory.common.map.layer.base.MapGroundType;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.map.position.TimedMapPosition;
import com.melvario.yomemory.common.ui.RangeChecker;

import java.lang.ref.WeakReference;

import org.osmdroid.e.b.e;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.f;
import org.osmdroid.util.o;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.d;
import org.osmdroid.views.overlay.i;
import org.melvario.location.Position2D;
import org.melvario.model.Pair;
import org.melvario.util.LogUtil;

public class OsmAdapter extends BaseMapController {

    static {
        d.a = true;
    }

    private OsmMapListener mapListener;
    private MapView mapView;
    private org.osmdroid.a.b_2 mapController;
    private ZoomRangeProvider zoomRange;
    private OsmOverlayLayer coordinateConverter;

    public OsmAdapter(MapTangramFragment mapContext) {
        super(mapContext);
        mapListener = new OsmMapListener(this);
    }

    @Nullable
    @Override
    public ViewGroup createMapView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        MapTangramFragment fragment = getMapContext();
        if (fragment == null) {
            return null;
        }
        if (fragment.getOwner() == null) {
            return null;
        }
        if (fragment.getActivity() == null) {
            return null;
        }
        try {
            // Any failure while building the view leaves mapView null; the null checks in later
            // methods then make them do nothing.
            mapView = (MapView) inflater.inflate(R.layout.map_osm_mapview, null);
            mapView.setTileSource(new GoogleTileSource(getTangram().getMapConfig().getGroundType()));
            mapView.setTilesScaledToDpi(true);
            mapView.setBuiltInZoomControls(false);
            mapView.setMultiTouchControls(true);
            mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mapController = mapView.getController();
            coordinateConverter = new OsmOverlayLayer(mapView, mapListener, mapListener);
            zoomRange = new ZoomRangeProvider(mapView);
            mapView.setMapListener(mapListener);
            mapView.a((MapView.e) mapListener);
        } catch (Throwable e) {
            LogUtil.error(getLogTag(), "inflate map view failed", e);
            mapView = null;
            return null;
        }
        return mapView;
    }

    @Override
    public void onShow() {
        super.onShow();
        if (mapView != null) {
            mapView.h();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        if (mapView != null) {
            mapView.g();
        }
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            mapView.a((org.osmdroid.c.a_2) mapListener);
        }
    }

    @Nullable
    @Override
    protected MapProjection getLayerRegistry() {
        return new MapProjectionAdapter(mapView);
    }

    @NonNull
    @Override
    public TimedMapPosition getCameraPosition() {
        if (mapView == null) {
            return TimedMapPosition.NULL;
        }
        return coordinateConverter.getMapState(mapView);
    }

    @Override
    protected void handleEvent(MapUpdate mapUpdate) {
        applyUpdate(0, mapUpdate);
    }

    @Override
    public void applyAction(MapUpdate mapUpdate) {
        applyUpdate(mapUpdate.getAnimateDuration(), mapUpdate);
    }

    private void applyUpdate(long duration, MapUpdate mapUpdate) {
        if (mapController == null || mapUpdate == null) {
            return;
        }
        final MapTangramFragment fragment = getMapContext();
        if (fragment == null) {
            return;
        }
        boolean centerC = mapUpdate.hasFlag(MapUpdate.CENTER_FLAG);
        boolean zoomC = mapUpdate.hasFlag(MapUpdate.ZOOM_FLAG);
        boolean boundC = mapUpdate.hasFlag(MapUpdate.BOUND_FLAG);
        float zoom = mapUpdate.getZoom();
        // Priority is center (with or without zoom), then zoom alone, then bound. The bound is
        // ignored whenever a center or zoom flag is set.
        if (centerC) {
            if (Position2D.isInvalid(mapUpdate.getCenter())) {
                // An invalid center drops the whole update, including its zoom, and skips the
                // notify below.
                return;
            }
            GeoPoint center = coordinateConverter.toGeoPoint(mapUpdate.getCenter());
            if (zoomC) {//with new center with zoom
                setCenterAndZoom(duration, center, zoom);
            } else {//with new center only
                mapController.b(center);
            }
        } else if (zoomC) {//zoom only
            mapController.a(zoom, Long.valueOf(duration));
        } else if (boundC) {//zoom to bound
            zoomToBound(duration, mapUpdate);
        } else {
            return;
        }

        ((MapTangramModel) fragment.getTangramModel()).notifyChanged(1);
    }

    private void zoomToBound(long duration, @NonNull MapUpdate mapUpdate) {
        MapBound bound = mapUpdate.getBound();
        // isValid is true for null, NULL or unusable bounds, so those leave the camera unchanged.
        if (MapBound.isValid(bound)) {
            return;
        }
        BoundingBox box = new BoundingBox(
                bound.getMaxX(),//north
                bound.getMaxY(),//east
                bound.getMinX(),//south
                bound.getMinY()//west
        );
        Resources res = mapView.getContext().getResources();
        // Half the marker size, removed on both sides. With a 48 px marker and a 1080 px wide
        // view, the width passed on is 1032.
        int mapDim = res.getDimensionPixelSize(R.dimen.map_marker_size) / 2;
        int w, h;
        // Falls back to the display size when mapView.f() is false.
        if (mapView.f()) {
            w = mapView.getWidth();
            h = mapView.getHeight();
        } else {
            w = res.getDisplayMetrics().widthPixels;
            h = res.getDisplayMetrics().heightPixels;
        }
        double zoomLevel = o.a(box, w - mapDim * 2, h - mapDim * 2);
        // Clamps the computed level into the map view's own min..max zoom.
        zoomLevel = Math.min(mapView.getMaxZoomLevel(), Math.max(zoomLevel, mapView.getMinZoomLevel()));
        setCenterAndZoom(duration, box.b(), zoomLevel);
    }

    private void setCenterAndZoom(long duration, @NonNull org.osmdroid.a.a_2 center, double zoom) {
        // Call order depends on duration: with a positive duration, center then zoom; with zero,
        // zoom then center.
        if (duration > 0) {
            mapController.b(center);
            mapController.b(zoom);
        } else {
            mapController.a(zoom);
            mapController.b(center);
        }
    }

    @Override
    protected void setZoomLevel(int zoomLevel) {
        mapView.setTileSource(new GoogleTileSource(getTangram().getMapConfig().getGroundType()));
    }

    @NonNull
    @Override
    public RangeChecker getScroller() {
        return zoomRange;
    }

    @NonNull
    @Override
    public String getLogTag() {
        return "OsmAdapter";
    }

    /**
     * Holds the adapter weakly so the listener set on the map view does not keep the adapter
     * reachable. Every callback returns early once the adapter or its fragment is gone.
     */
    private static class OsmMapListener implements org.osmdroid.c.a_2, MapView.e, d.a_2, d.b_2,
            org.osmdroid.views.overlay.h.a_2 {
        private final WeakReference<OsmAdapter> adapterRef;

        private OsmMapListener(@NonNull OsmAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public boolean a(org.osmdroid.c.b_2 event) {
            return notifyMapMoved();
        }

        @Override
        public boolean a(org.osmdroid.c.c_2 event) {
            return notifyMapMoved();
        }

        private boolean notifyMapMoved() {
            OsmAdapter adapter = adapterRef.get();
            // Returns true while detached and false after the camera observer has been told.
            if (adapter == null) {
                return true;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return true;
            }
            TimedMapPosition mapState = adapter.coordinateConverter.getMapState(adapter.mapView);
            ((MapTangramView) fragment.getTangramView())
                    .getLayerController().getCameraObserver()
                    .onCameraChanged(mapState);
            return false;
        }

        @Override
        public boolean a(org.osmdroid.views.overlay.h polyline, MapView mapView, GeoPoint eventPos) {
            OsmAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return false;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return false;
            }
            String itemId = polyline.d();
            // Polylines without an item id are logged and not treated as clicks.
            if (itemId == null) {
                LogUtil.debug(adapter.getLogTag(), "illegal polyline: " + polyline, null);
                return false;
            }
            return ((MapTangramView) fragment.getTangramView())
                    .getLayerController().onPolylineClick(itemId);
        }

        @Override
        public boolean a(d marker, MapView mapView) {
            OsmAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return false;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return false;
            }
            String itemId = marker.f();
            // Markers without an item id are logged and the click is not consumed.
            if (itemId == null) {
                LogUtil.debug(adapter.getLogTag(), "illegal marker: " + marker, null);
                return false;
            }
            return ((MapTangramView) fragment.getTangramView())
                    .getLayerController().onMarkerClick(itemId);
        }

        @Override
        public void a(d marker) {
            OsmAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }
            String itemId = marker.f();
            // Drag callbacks for markers without an id are logged and ignored; the same applies to
            // the two callbacks below.
            if (itemId == null) {
                LogUtil.debug(adapter.getLogTag(), "illegal marker: " + marker, null);
                return;
            }
            ((MapTangramView) fragment.getTangramView())
                    .getLayerController().onMarkerMove(itemId, adapter.coordinateConverter.toGpsCoord(marker.a()));
        }

        @Override
        public void b(d marker) {
            OsmAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }
            String itemId = marker.f();
            if (itemId == null) {
                LogUtil.debug(adapter.getLogTag(), "illegal marker: " + marker, null);
                return;
            }
            ((MapTangramView) fragment.getTangramView())
                    .getLayerController().onMarkerMoved(itemId, adapter.coordinateConverter.toGpsCoord(marker.a()));
        }

        @Override
        public void c(d marker) {
            OsmAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }
            String itemId = marker.f();
            if (itemId == null) {
                LogUtil.debug(adapter.getLogTag(), "illegal marker: " + marker, null);
                return;
            }
            ((MapTangramView) fragment.getTangramView())
                    .getLayerController().onMarkerMoveStart(itemId);
        }

        @Override
        public void a(View view, int left, int top, int right, int bottom) {
            OsmAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            Activity activity = adapter.getActivity();
            if (activity == null) {
                return;
            }
            // Map readiness is reported first, then the rotation overlay is added. It is anchored
            // at the horizontal center of the view, two outer spaces above the bottom.
            adapter.onMapReady(adapter.coordinateConverter);

            Resources res = activity.getResources();
            i rotationGestureOverlay = new i(adapter.mapView);
            rotationGestureOverlay.a(true);
            rotationGestureOverlay.a(res.getDisplayMetrics().density * 2);
            rotationGestureOverlay.c(1.0f);
            rotationGestureOverlay.b(res.getDisplayMetrics().density * 12f);
            rotationGestureOverlay.a(
                    adapter.mapView.getWidth() / 2,
                    adapter.mapView.getHeight() - res.getDimensionPixelOffset(R.dimen.common_outer_space) * 2);
            adapter.mapView.getOverlays().add(rotationGestureOverlay);
        }
    }

    private class ZoomRangeProvider extends ScaleGestureListener {

        @NonNull
        final MapView mapView;

        ZoomRangeProvider(@NonNull MapView mapView) {
            super();
            this.mapView = mapView;
        }

        @NonNull
        @Override
        public Pair<Integer, Integer> getRange() {
            // Rounds inward so the integer range stays within the view's limits: min 2.3 and max
            // 18.7 give 3..18.
            return new Pair<>(
                    (int) Math.ceil(mapView.getMinZoomLevel()),
                    (int) Math.floor(mapView.getMaxZoomLevel())
            );
        }
    }

    public class GoogleTileSource extends e {

        @NonNull
        private final MapGroundType layerType;

        @NonNull
        private final TileUrlProvider urlBuilder = new TileUrlProvider(TileUrlProvider.TileSize.NORMAL);

        public GoogleTileSource(@NonNull MapGroundType layerType) {
            // The name includes the ground type, so each ground type gets its own source name.
            // Zoom runs 2..19 with NORMAL tile size and .png tiles.
            super("Google_" + layerType.name(), 2, 19, TileUrlProvider.TileSize.NORMAL.pixel, ".png",
                    new String[0]);
            this.layerType = layerType;
        }

        @Override
        public String a(long pMapTileIndex) {
            int zoom = f.a(pMapTileIndex);
            int tileX = f.b(pMapTileIndex);
            int tileY = f.c(pMapTileIndex);
            return urlBuilder.buildUrlString(layerType, tileX, tileY, zoom);
        }
    }
}
