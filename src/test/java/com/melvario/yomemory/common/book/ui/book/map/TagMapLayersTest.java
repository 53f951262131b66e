package com.melvario.yomemory.common.book.ui.book.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.gps.RouteDataTableManager;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;
import com.melvario.yomemory.common.map.MapConfig;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.location.GeoPoint2;
import org.melvario.location.GpsUtil;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A book's tag map (tag_map_in_book) on the default Baidu map: the book comes from the "spots"
 * template, whose class has the Position ability and a marker renderer, with three spots (two of
 * them 30 m apart).
 */
@RunWith(RobolectricTestRunner.class)
public class TagMapLayersTest {

    private static final double[][] SPOTS = {{30.2590, 120.1520}, {30.2592, 120.1522}, {30.2310, 120.1490}};

    @Test
    public void markersStandAtTheSpotsInBaiduCoordinatesAndTheMapFitsThem() throws Exception {
        final MapView map = openMap(false);
        // the page loads on a thread of its own
        for (int i = 0; i < 50 && TagPhotoBook.overlays(map, Marker.class).size() != SPOTS.length; i++) {
            TagPhotoBook.idle();
        }
        final List<Marker> markers = TagPhotoBook.overlays(map, Marker.class);
        assertEquals(SPOTS.length, markers.size());
        for (double[] spot : SPOTS) {
            final GeoPoint2 expected = GpsUtil.worldToBaidu(new GeoPoint2.GeoPointImpl(spot[0], spot[1]));
            boolean found = false;
            for (Marker marker : markers) {
                found |= Math.abs(marker.getPosition().latitude - expected.getLatitude()) < 1e-6
                        && Math.abs(marker.getPosition().longitude - expected.getLongitude()) < 1e-6;
            }
            assertTrue("no marker at " + expected, found);
        }
        // the map is centred on the spots and shows them all
        final MapStatus status = map.getMap().getMapStatus();
        final GeoPoint2 north = GpsUtil.worldToBaidu(new GeoPoint2.GeoPointImpl(SPOTS[1][0], SPOTS[1][1]));
        final GeoPoint2 south = GpsUtil.worldToBaidu(new GeoPoint2.GeoPointImpl(SPOTS[2][0], SPOTS[2][1]));
        assertEquals((north.getLatitude() + south.getLatitude()) / 2, status.target.latitude, 1e-3);
        for (Marker marker : markers) {
            final LatLng p = marker.getPosition();
            assertTrue(p + " outside", p.latitude > status.bound.southwest.latitude
                    && p.latitude < status.bound.northeast.latitude
                    && p.longitude > status.bound.southwest.longitude
                    && p.longitude < status.bound.northeast.longitude);
        }
    }

    @Test
    public void closeSpotsShareOneClusterMarker() throws Exception {
        final MapView map = openMap(true);
        // the clusters are worked out on a thread of their own
        for (int i = 0; i < 50 && TagPhotoBook.overlays(map, Marker.class).size() != 2; i++) {
            TagPhotoBook.idle();
        }
        // the two spots 30 m apart share one marker; the far one keeps its own
        assertEquals(2, TagPhotoBook.overlays(map, Marker.class).size());
    }

    @Test
    public void untickingTheRouteBoxHidesTheRoute() throws Exception {
        final BookAccessor book = BookFixtures.createTemplateBook("spots");
        final RouteDataTableManager routes = book.getBookConfig().getTable(RouteDataTableManager.class);
        // a route through the spots, its points kept at every sampling distance
        for (int i = 0; i < SPOTS.length; i++) {
            routes.insertPoint(1464256800000L + i * 60000L, SPOTS[i][0], SPOTS[i][1], 10, 0, 300000000L);
        }
        final FragmentActivity screen = TagPhotoBook.open("tag_map_in_book");
        final MapView map = BookScreens.find(screen.getWindow().getDecorView(), MapView.class);
        for (int i = 0; i < 50 && lines(map) == 0; i++) {
            TagPhotoBook.idle();
        }
        assertEquals(1, lines(map));
        // the route box in the map's drawer
        screen.findViewById(R.id.map_layer_pick_route_visible).performClick();
        for (int i = 0; i < 50 && lines(map) > 0; i++) {
            TagPhotoBook.idle();
        }
        assertEquals(0, lines(map));
    }

    /** The polylines shown. */
    private static int lines(MapView map) {
        int n = 0;
        for (Overlay overlay : map.getMap().getOverlays()) {
            n += overlay instanceof Polyline && overlay.isVisible() ? 1 : 0;
        }
        return n;
    }

    private MapView openMap(boolean cluster) throws Exception {
        BookFixtures.createTemplateBook("spots");
        // a setting of the signed-in author's
        MapConfig.setSetting(MapConfig.clusterEnabled, cluster);
        BookInstallManager.getInstance().refresh(RuntimeEnvironment.getApplication(), true);
        final FragmentActivity screen = TagPhotoBook.open("tag_map_in_book");
        assertTrue(TagPhotoBook.page(screen) instanceof TagMapInBookPage);
        return BookScreens.find(screen.getWindow().getDecorView(), MapView.class);
    }
}
