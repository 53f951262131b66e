/*
 * Binds an osmdroid MapView to the shared map controller base. createView inflates and configures
 * the view. After that, camera reads (getCameraPosition) and camera writes (handleUpdate,
 * applyAction) go through the view's controller and through an OsmOverlayLayer that converts
 * between app positions and GeoPoints. One OsmMapListener is registered with the view and also
 * passed to OsmOverlayLayer; it forwards scroll, zoom, marker, polyline and first-layout events to
 * the fragment's layer controller and holds the adapter only weakly. Before a successful
 * createView, or after an inflate failure, mapView and mapController stay null and the guarded
 * methods return early.
 */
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
import com.melvario.yomemory.common.map.TileUrlProvider;
import com.melvario.yomemory.common.map.layer.base.MapGroundType;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.map.position.TimedMapPosition;
import com.melvario.yomemory.common.ui.RangeChecker;

import java.lang.ref.WeakReference;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.melvario.location.Position2D;
import org.melvario.model.Pair;
import org.melvario.util.LogUtil;

public class OsmAdapter extends BaseMapController {

    static {
        // Runs once when the class loads and sets a static osmdroid Marker flag, so it applies to
        // every Marker in the process, not only to this adapter's markers.
        Marker.ENABLE_TEXT_LABELS_WHEN_NO_IMAGE = true;
    }

    /**
     * Created in the constructor, before any view exists, so that createView can register it
     * straight away.
     */
    private OsmMapListener mapListener;
    private MapView mapView;
    /**
     * mapController, coordinateConverter and zoomRange are assigned only by a successful
     * createView and stay null otherwise.
     */
    private IMapController mapController;
    private ZoomRangeProvider zoomRange;
    private OsmOverlayLayer coordinateConverter;

    public OsmAdapter(MapTangramFragment mapContext) {
        super(mapContext);
        mapListener = new OsmMapListener(this);
    }

    /**
     * Returns null without touching mapView when the fragment, its owner or its activity is
     * missing. The view is inflated without a parent, and the container argument is not used. Any
     * Throwable during setup is logged and reported as a null view, with mapView reset so later
     * null checks treat the map as absent.
     */
    @Nullable
    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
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
            mapView = (MapView) inflater.inflate(R.layout.map_osm_mapview, null);
            mapView.setTileSource(new GoogleTileSource(getTangram().getBaseMapType().getType()));
            mapView.setTilesScaledToDpi(true);
            mapView.setBuiltInZoomControls(false);
            mapView.setMultiTouchControls(true);
            mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mapController = mapView.getController();
            coordinateConverter = new OsmOverlayLayer(mapView, mapListener, mapListener);
            zoomRange = new ZoomRangeProvider(mapView);
            mapView.setMapListener(mapListener);
            // The scale bar added by the first-layout callback is positioned from the view's
            // laid-out width and height, so that work waits for layout.
            mapView.addOnFirstLayoutListener((MapView.OnFirstLayoutListener) mapListener);
        } catch (Throwable e) {
            LogUtil.error(getName(), "inflate map view failed", e);
            mapView = null;
            return null;
        }
        return mapView;
    }

    /**
     * Forwards show and hide to MapView.onResume and onPause; both do nothing when no view was
     * created.
     */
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

    /**
     * Only detaches the map listener; the view and controller references are kept.
     */
    @Override
    public void onDestroyView() {
        if (mapView != null) {
            mapView.removeMapListener((MapListener) mapListener);
        }
    }

    /**
     * Builds a new MapProjectionAdapter around the current mapView on every call.
     */
    @Nullable
    @Override
    protected MapProjection getLayerRegistry() {
        return new MapProjectionAdapter(mapView);
    }

    /**
     * Returns the shared TimedMapPosition.NULL until a view exists; otherwise the converter reads
     * the state from the view.
     */
    @NonNull
    @Override
    public TimedMapPosition getCameraPosition() {
        if (mapView == null) {
            return TimedMapPosition.NULL;
        }
        return coordinateConverter.getMapState(mapView);
    }

    /**
     * Programmatic updates are applied with duration 0. applyAction instead uses the update's own
     * duration, which is 500 by default from MapUpdateBuilder.
     */
    @Override
    protected void handleUpdate(MapUpdate mapUpdate) {
        applyUpdate(0, mapUpdate);
    }

    @Override
    public void applyAction(MapUpdate mapUpdate) {
        applyUpdate(mapUpdate.getAnimateDuration(), mapUpdate);
    }

    /**
     * Applies one kind of camera change, chosen by flag priority: the center (with zoom if the
     * zoom flag is also set), else zoom alone, else the bound. For example, an update built with
     * setCenter and setBound moves only the center and ignores the bound. Once a branch is taken,
     * the model's MAP_STATE_CHANGED_TAG flag is cleared, even when zoomToBound drops an unusable
     * bound. A missing controller, fragment or update, an invalid center, or no flags at all
     * return before that clear.
     */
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
        if (centerC) {
            if (!Position2D.isValid(mapUpdate.getCenter())) {
                return;
            }
            GeoPoint center = coordinateConverter.toGeoPoint(mapUpdate.getCenter());
            if (zoomC) {//with new center with zoom
                setCenterAndZoom(duration, center, zoom);
            } else {//with new center only
                // A center-only change keeps the current zoom and never animates, whatever the
                // duration.
                mapController.setCenter(center);
            }
        } else if (zoomC) {//zoom only
            // The duration is passed on as the zoomTo animation speed; handleUpdate passes 0 here.
            mapController.zoomTo(zoom, Long.valueOf(duration));
        } else if (boundC) {//zoom to bound
            zoomToBound(duration, mapUpdate);
        } else {
            return;
        }

        fragment.getModelDirect().clearChangeFlags(MapTangramModel.MAP_STATE_CHANGED_TAG);
    }

    /**
     * Fits the bound into the view minus one marker size on each axis, half a marker per side. For
     * example, a 1080x1920 view with a 48 px marker dimension gives mapDim 24 and fits the box
     * into 1032x1872. The fitted zoom is clamped to the view's limits and the camera is centred on
     * the box.
     */
    private void zoomToBound(long duration, @NonNull MapUpdate mapUpdate) {
        MapBound bound = mapUpdate.getBound();
        // Null, NULL or unusable bounds leave the camera unchanged.
        if (MapBound.isUnusable(bound)) {
            return;
        }
        // getMaxX and getMinX return the latitude range and getMaxY and getMinY the longitude
        // range, which matches this constructor's north, east, south, west order.
        BoundingBox box = new BoundingBox(
                bound.getMaxX(),//north
                bound.getMaxY(),//east
                bound.getMinX(),//south
                bound.getMinY()//west
        );
        Resources res = mapView.getContext().getResources();
        int mapDim = res.getDimensionPixelSize(R.dimen.map_marker_size) / 2;
        int w, h;
        // Falls back to the display size when mapView.isLayoutOccurred() is false.
        if (mapView.isLayoutOccurred()) {
            w = mapView.getWidth();
            h = mapView.getHeight();
        } else {
            // The view reports zero size before layout, which would give no usable fit.
            w = res.getDisplayMetrics().widthPixels;
            h = res.getDisplayMetrics().heightPixels;
        }
        double zoomLevel = TileSystem.getBoundingBoxZoom(box, w - mapDim * 2, h - mapDim * 2);
        // For example, a fitted level of 21.4 becomes 19 when the view's maximum is 19.
        zoomLevel = Math.min(mapView.getMaxZoomLevel(), Math.max(zoomLevel, mapView.getMinZoomLevel()));
        setCenterAndZoom(duration, box.getCenterWithDateLine(), zoomLevel);
    }

    /**
     * With a positive duration, the center jumps first and the zoom is then animated by zoomTo.
     * With zero or a negative duration, the zoom is set first and the center last, both at once.
     */
    private void setCenterAndZoom(long duration, @NonNull IGeoPoint center, double zoom) {
        if (duration > 0) {
            mapController.setCenter(center);
            mapController.zoomTo(zoom);
        } else {
            mapController.setZoom(zoom);
            mapController.setCenter(center);
        }
    }

    /**
     * Rebuilds the tile source from the tangram's current base map type; the zoomLevel value
     * itself is not read here.
     */
    @Override
    protected void setZoomLevel(int zoomLevel) {
        mapView.setTileSource(new GoogleTileSource(getTangram().getBaseMapType().getType()));
    }

    /**
     * Exposes the view's zoom limits as an integer range through ZoomRangeProvider.
     */
    @NonNull
    @Override
    public RangeChecker getScroller() {
        return zoomRange;
    }

    @NonNull
    @Override
    public String getName() {
        return "OsmAdapter";
    }

    /**
     * Every handler first resolves the adapter from the weak reference and the fragment from the
     * adapter, and stops if either is gone. The marker and polyline handlers also log and stop
     * when the item has no id, since that id is the key passed to the layer controller.
     */
    private static class OsmMapListener implements MapListener, MapView.OnFirstLayoutListener,
            Marker.OnMarkerClickListener, Marker.OnMarkerDragListener, Polyline.OnClickListener {
        private final WeakReference<OsmAdapter> adapterRef;

        private OsmMapListener(@NonNull OsmAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public boolean onScroll(ScrollEvent event) {
            return notifyMapMoved();
        }

        @Override
        public boolean onZoom(ZoomEvent event) {
            return notifyMapMoved();
        }

        /**
         * Scroll and zoom both send the current camera state to the layer controller's event
         * listener. Returns true when the adapter or fragment is gone, and false after reporting.
         */
        private boolean notifyMapMoved() {
            OsmAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return true;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return true;
            }
            TimedMapPosition mapState = adapter.coordinateConverter.getMapState(adapter.mapView);
            fragment.getContentView()
                    .getLayerController().getEventListener()
                    .onMapStatusFinish(mapState);
            return false;
        }

        /**
         * Asks the layer controller to show the layer whose id matches the tapped polyline, and
         * returns the controller's answer.
         */
        @Override
        public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {
            OsmAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return false;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return false;
            }
            String itemId = polyline.getId();
            if (itemId == null) {
                LogUtil.debug(adapter.getName(), "illegal polyline: " + polyline, null);
                return false;
            }
            return fragment.getContentView()
                    .getLayerController().showLayer(itemId);
        }

        /**
         * Asks the layer controller to show the item whose id matches the tapped marker, and
         * returns its answer.
         */
        @Override
        public boolean onMarkerClick(Marker marker, MapView mapView) {
            OsmAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return false;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return false;
            }
            String itemId = marker.getId();
            if (itemId == null) {
                LogUtil.debug(adapter.getName(), "illegal marker: " + marker, null);
                return false;
            }
            return fragment.getContentView()
                    .getLayerController().showItem(itemId);
        }

        /**
         * On each drag move, the marker's map position is converted back to a GPS coordinate and
         * stored as the item's location.
         */
        @Override
        public void onMarkerDrag(Marker marker) {
            OsmAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }
            String itemId = marker.getId();
            if (itemId == null) {
                LogUtil.debug(adapter.getName(), "illegal marker: " + marker, null);
                return;
            }
            fragment.getContentView()
                    .getLayerController().setLocation(itemId, adapter.coordinateConverter.toGpsCoord(marker.getPosition()));
        }

        /**
         * The final dragged position is passed to unsetLocation for the item.
         */
        @Override
        public void onMarkerDragEnd(Marker marker) {
            OsmAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }
            String itemId = marker.getId();
            if (itemId == null) {
                LogUtil.debug(adapter.getName(), "illegal marker: " + marker, null);
                return;
            }
            fragment.getContentView()
                    .getLayerController().unsetLocation(itemId, adapter.coordinateConverter.toGpsCoord(marker.getPosition()));
        }

        /**
         * Hides the item in the layer controller before any drag moves arrive.
         */
        @Override
        public void onMarkerDragStart(Marker marker) {
            OsmAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            MapTangramFragment fragment = adapter.getMapContext();
            if (fragment == null) {
                return;
            }
            String itemId = marker.getId();
            if (itemId == null) {
                LogUtil.debug(adapter.getName(), "illegal marker: " + marker, null);
                return;
            }
            fragment.getContentView()
                    .getLayerController().hideItem(itemId);
        }

        /**
         * Attaches the coordinate converter as the renderer and then adds a centred scale bar;
         * both are skipped if the activity is gone. Line width is 2 and text size 12, each scaled
         * by screen density, so density 3 gives 6 px and 36 px. The bar sits at half the width,
         * twice common_outer_space above the bottom edge.
         */
        @Override
        public void onFirstLayout(View view, int left, int top, int right, int bottom) {
            OsmAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            Activity activity = adapter.provideActivity();
            if (activity == null) {
                return;
            }
            adapter.attachRenderer(adapter.coordinateConverter);

            Resources res = activity.getResources();
            ScaleBarOverlay rotationGestureOverlay = new ScaleBarOverlay(adapter.mapView);
            rotationGestureOverlay.setCentred(true);
            rotationGestureOverlay.setLineWidth(res.getDisplayMetrics().density * 2);
            rotationGestureOverlay.setMaxLength(1.0f);
            rotationGestureOverlay.setTextSize(res.getDisplayMetrics().density * 12f);
            rotationGestureOverlay.setScaleBarOffset(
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

        /**
         * Rounds the minimum up and the maximum down so the pair stays inside the view's
         * fractional limits; for example, limits 2.5 and 19.7 give (3, 19).
         */
        @NonNull
        @Override
        public Pair<Integer, Integer> getRange() {
            return new Pair<>(
                    (int) Math.ceil(mapView.getMinZoomLevel()),
                    (int) Math.floor(mapView.getMaxZoomLevel())
            );
        }
    }

    /**
     * Tile source named after the base map type, with zoom levels 2 to 19, NORMAL-size tiles, a
     * .png extension and an empty base URL array; each URL comes from TileUrlProvider instead.
     */
    public class GoogleTileSource extends OnlineTileSourceBase {

        @NonNull
        private final MapGroundType layerType;

        @NonNull
        private final TileUrlProvider urlBuilder = new TileUrlProvider(TileUrlProvider.TileSize.NORMAL);

        public GoogleTileSource(@NonNull MapGroundType layerType) {
            super("Google_" + layerType.name(), 2, 19, TileUrlProvider.TileSize.NORMAL.pixel, ".png",
                    new String[0]);
            this.layerType = layerType;
        }

        /**
         * Unpacks zoom, x and y from osmdroid's packed tile index and passes them to the URL
         * builder with the base map type.
         */
        @Override
        public String getTileURLString(long pMapTileIndex) {
            int zoom = MapTileIndex.getZoom(pMapTileIndex);
            int tileX = MapTileIndex.getX(pMapTileIndex);
            int tileY = MapTileIndex.getY(pMapTileIndex);
            return urlBuilder.buildUrlString(layerType, tileX, tileY, zoom);
        }
    }
}
