/*
 * Robolectric tests of the map settings page. Each test stores a base map type and engine in
 * MapConfig's layer settings, launches the page by its link, and then checks three things: which
 * adapter the map view chose, what overlays it drew, and where its camera ended up. The pick
 * helper drives the map type dialog as a user would and settles the activity before the caller
 * asserts. The polyline settings are checked through the text and colour views of the route row.
 */
package com.melvario.yomemory.common.map.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SampleTrackData;
import com.melvario.yomemory.common.app.SharedScreens;
import com.melvario.yomemory.common.map.BaseMapController;
import com.melvario.yomemory.common.map.MapConfig;
import com.melvario.yomemory.common.map.MapProvider;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramView;
import com.melvario.yomemory.common.map.amap.AMapAdapter;
import com.melvario.yomemory.common.map.amap.AMapTileLayer;
import com.melvario.yomemory.common.map.baidu.BaiduMapAdapter;
import com.melvario.yomemory.common.map.google.GoogleMapAdapter;
import com.melvario.yomemory.common.map.layer.base.MapLayerType;
import com.melvario.yomemory.common.map.layer.base.MapTypePickDialog;
import com.melvario.yomemory.common.map.position.TimedMapPosition;
import com.melvario.yomemory.common.ui.pick.PickSelection;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.location.GeoPoint2;
import org.melvario.location.GpsUtil;
import org.melvario.location.ProviderLocation;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The map settings page (map_ui_config) shows the sample track through the chosen provider's
 * adapter, and its map type picker switches the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class MapUiConfigPageTest {

    /**
     * The tests that use this default expect BaiduMapAdapter even though the engine is OSM, and
     * findBaiduMap depends on that.
     */
    private static MapUiConfigPage open() throws Exception {
        return open(MapLayerType.BAIDU_NORMAL, MapProvider.OSM);
    }

    /** Opens the page with the given base map stored in the map settings, as a pick leaves it. */
    private static MapUiConfigPage open(MapLayerType type, MapProvider engine) throws Exception {
        // Both values are written before the launch so that the page opened next finds them in
        // MapConfig.
        MapConfig.getLayerConfig().setMapType(type);
        MapConfig.getLayerConfig().setMapEngine(engine);
        // The page is looked up in the launched screen's basic_content container and returned as
        // the type the caller expects.
        final Activity screen = SharedScreens.launch("yomemory://ui/map_ui_config");
        return SharedScreens.page(screen, R.id.basic_content);
    }

    /**
     * Read anew on each call, because a pick can replace the adapter that this view holds.
     */
    private static MapTangramView mapView(MapUiConfigPage page) {
        return page.getMapBox().getContentView();
    }

    /**
     * The camera, read back through the adapter, is centred on the box of the sample track's
     * first, middle and last points.
     */
    private static void assertCentredOnSample(MapTangramFragment map) {
        // Only three points set the expected box: the first, the one at index size/2, and the
        // last. For a 7-point track these are indices 0, 3 and 6.
        final List<ProviderLocation> track = SampleTrackData.createSampleTrack();
        // Each bound starts at the far end of its valid range, so the first point's min and max
        // calls replace it.
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (ProviderLocation p : new ProviderLocation[]{track.get(0), track.get(track.size() / 2),
                track.get(track.size() - 1)}) {
            minLat = Math.min(minLat, p.getLatitude());
            maxLat = Math.max(maxLat, p.getLatitude());
            minLon = Math.min(minLon, p.getLongitude());
            maxLon = Math.max(maxLon, p.getLongitude());
        }
        // The camera is read through the fragment rather than a provider's own map, so the same
        // check serves every adapter. The 0.05 degree tolerance is about 5.5 km of latitude.
        final TimedMapPosition camera = map.getMapStatus();
        assertEquals((minLat + maxLat) / 2, camera.getCenter().getLatitude(), 0.05);
        assertEquals((minLon + maxLon) / 2, camera.getCenter().getLongitude(), 0.05);
    }

    @Test
    public void sampleTrackIsDrawnOnBaiduInBaiduCoordinatesAndFitted() throws Exception {
        final MapUiConfigPage page = open();
        // findBaiduMap below casts to Baidu's MapView, which only holds once this adapter check
        // has passed.
        final BaseMapController adapter = mapView(page).getMapAdapter();
        assertTrue(adapter instanceof BaiduMapAdapter);

        final BaiduMap map = findBaiduMap(page);
        final List<ProviderLocation> track = SampleTrackData.createSampleTrack();
        // route and track: one polyline each, every point converted from WGS84 to Baidu's datum
        assertEquals(2, map.getOverlays().size());
        // Every overlay is cast to Polyline, so any other overlay kind fails here. Only point 3 is
        // compared with the converted sample point, within 1e-9.
        for (Object overlay : map.getOverlays()) {
            final List<LatLng> points = ((Polyline) overlay).getPoints();
            assertEquals(track.size(), points.size());
            final GeoPoint2 expected = GpsUtil.worldToBaidu(track.get(3));
            assertEquals(expected.getLatitude(), points.get(3).latitude, 1e-9);
            assertEquals(expected.getLongitude(), points.get(3).longitude, 1e-9);
        }
        // The camera is checked in WGS84 through the adapter, although the polylines hold Baidu
        // coordinates.
        assertCentredOnSample(page.getMapBox());
    }

    private static BaiduMap findBaiduMap(MapUiConfigPage page) {
        // The lookup starts from the root view, and the Baidu MapView is taken to be the last
        // child of common_map_view.
        final android.view.ViewGroup box = (android.view.ViewGroup) mapView(page).getRootView()
                .findViewById(R.id.common_map_view);
        return ((com.baidu.mapapi.map.MapView) box.getChildAt(box.getChildCount() - 1)).getMap();
    }

    @Test
    public void eachProviderShowsTheSampleThroughItsAdapter() throws Exception {
        // Each row holds the stored type, the stored engine and the expected adapter class. The
        // last row shows a Google type on the AMap engine ending up on AMapTileLayer.
        final Object[][] cases = {
                {MapLayerType.AMAP_NORMAL, MapProvider.OSM, AMapAdapter.class},
                {MapLayerType.GOOGLE_NORMAL, MapProvider.GOOGLE, GoogleMapAdapter.class},
                {MapLayerType.GOOGLE_TERRAIN, MapProvider.AMAP, AMapTileLayer.class},
        };
        // Each case launches a fresh screen. A failing assertion does not name its row, so the
        // expected class is the clue to which row failed.
        for (Object[] c : cases) {
            final MapUiConfigPage page = open((MapLayerType) c[0], (MapProvider) c[1]);
            // This compares the exact class, so a subclass of the expected adapter fails.
            assertEquals(c[2], mapView(page).getMapAdapter().getClass());
            assertCentredOnSample(page.getMapBox());
        }
    }

    @Test
    public void pickingAMapTypeSwitchesTypeOrProvider() throws Exception {
        final MapUiConfigPage page = open();
        final BaiduMap baidu = findBaiduMap(page);
        // The Baidu zoom is recorded before any pick so that it can be compared after the provider
        // switch.
        final float baiduZoom = page.getMapBox().getMapStatus().getZoom();

        // Picking another Baidu type keeps the same BaiduMap and adapter and changes only its map
        // type, and the pick is written back to MapConfig.
        pick(page, MapLayerType.BAIDU_SATELLITE);
        assertEquals(MapLayerType.BAIDU_SATELLITE, MapConfig.getLayerConfig().getMapType());
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, baidu.getMapType());
        assertTrue(mapView(page).getMapAdapter() instanceof BaiduMapAdapter);

        // A type of another provider replaces the adapter. With a Baidu zoom of 15, for example,
        // AMap must show 14.
        pick(page, MapLayerType.AMAP_NORMAL);
        assertTrue(mapView(page).getMapAdapter() instanceof AMapAdapter);
        // Baidu's zoom levels are one above the others'
        assertEquals(baiduZoom - 1f, page.getMapBox().getMapStatus().getZoom(), 1e-3);
        // The switch keeps the view on the sample box, so the new adapter is also centred there.
        assertCentredOnSample(page.getMapBox());
    }

    @Test
    public void routeSwatchShowsTheStoredColour() throws Exception {
        // The colour is a full-alpha ARGB int, and the swatch background must be a ColorDrawable
        // that holds exactly this value.
        MapConfig.getPolylineConfig().setRouteColor(0xffe53935);
        MapConfig.getPolylineConfig().setRouteWidth(6);
        final MapUiConfigPage page = open();
        // findViewById searches only the route row's subtree, so views with the same id in other
        // rows are not matched.
        final android.view.View swatch = page.getActivity().findViewById(R.id.map_polyline_config_route)
                .findViewById(R.id.map_polyline_config_color);
        assertEquals(0xffe53935, ((android.graphics.drawable.ColorDrawable) swatch.getBackground()).getColor());
    }

    @Test
    public void widthRowShowsTheStoredWidth() throws Exception {
        // The label is a fixed prefix, a space and the stored width, so width 6 ends in " 6".
        MapConfig.getPolylineConfig().setRouteWidth(6);
        final MapUiConfigPage page = open();
        final android.widget.TextView width = (android.widget.TextView) page.getActivity()
                .findViewById(R.id.map_polyline_config_route).findViewById(R.id.map_polyline_config_width);
        assertEquals("线宽 6", width.getText().toString());
    }

    /**
     * The suppression covers the cast of the dialog's pick state to PickSelection<String>.
     */
    @SuppressWarnings("unchecked")
    private static void pick(MapUiConfigPage page, MapLayerType type) throws Exception {
        ((MapUiConfigView) page.getControllerView()).openMapTypePicker();
        // Idling the main looper lets the picker's pending work run before its fragment is looked
        // up under the tag changeMapType.
        ShadowLooper.idleMainLooper();
        final MapTypePickDialog dialog = (MapTypePickDialog) page.getActivity()
                .getSupportFragmentManager().findFragmentByTag("changeMapType");
        ((PickSelection<String>) (Object) dialog.getPickState()).setSelected(type.getKey(), true);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling after the positive button lets the page apply the chosen type before the caller
        // reads MapConfig or the adapter.
        SharedScreens.settle(page.getActivity());
    }
}
