/*
 * Opens a book's tag map from the "spots" template, with the layer settings switched to the Google
 * engine, and gets the GoogleMap out of the MapView by reflection so the page's markers can be
 * counted. Bounded idle loops wait for the three markers, then the test checks the camera zoom and
 * finds the southernmost marker. It taps that marker's screen point with a down and an up touch
 * event and expects the screen to start an activity for that spot.
 */
package com.melvario.yomemory.common.book.ui.book.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MapObject;
import com.google.android.gms.maps.model.Marker;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.map.MapConfig;
import com.melvario.yomemory.common.map.MapProvider;
import com.melvario.yomemory.common.map.layer.base.MapLayerType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A book's tag map (the "spots" template's three spots) on the Google map chosen in the map settings. */
@RunWith(RobolectricTestRunner.class)
public class GoogleTagMapTest {

    @Test
    public void cameraFitsTheSpotsAndAMarkerTapOpensIt() throws Exception {
        BookFixtures.createTemplateBook("spots");
        // Both map settings are written before the page is opened, so the page is built with the
        // Google map type and engine in effect.
        MapConfig.getLayerConfig().setMapType(MapLayerType.GOOGLE_NORMAL);
        MapConfig.getLayerConfig().setMapEngine(MapProvider.GOOGLE);
        final FragmentActivity screen = TagPhotoBook.open("tag_map_in_book");
        final MapView view = BookScreens.find(screen.getWindow().getDecorView(), MapView.class);
        final GoogleMap map = mapOf(view);
        // Markers arrive after some idle passes, so this loop idles at most 50 times and stops
        // once three exist; if they never appear, the size assertion below fails instead of the
        // test hanging.
        for (int i = 0; i < 50 && markers(map).size() < 3; i++) {
            TagPhotoBook.idle();
        }
        TagPhotoBook.idle();
        // the camera fits the spots, 3 km apart, on the 320 pixel wide map
        assertEquals(3, markers(map).size());
        // The message carries the actual zoom, so a failure shows how far the camera was zoomed
        // out.
        assertTrue("zoom " + map.getCameraPosition().zoom, map.getCameraPosition().zoom > 13);
        // the spot on its own, 3 km south of the other two
        Marker south = markers(map).get(0);
        // A linear scan for the smallest latitude, seeded with the first marker; on a tie the
        // marker seen earlier is kept.
        for (Marker m : markers(map)) {
            south = m.getPosition().latitude < south.getPosition().latitude ? m : south;
        }
        // The projection turns the marker's latitude and longitude into pixel coordinates in the
        // view, which are what the touch events need.
        final Point p = map.getProjection().toScreenLocation(south.getPosition());
        final long t = SystemClock.uptimeMillis();
        // A down and an up at the same pixel, 50 ms apart and sharing down time t, make a tap;
        // meta state 0 means no modifier keys are held.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        TagPhotoBook.idle();
        // the spot opens in its book
        final Intent opened = shadowOf(screen).getNextStartedActivity();
        // The started intent's URI names the spot's page, its book, its class and its id.
        assertEquals("yomemory://ui/tag_view?book=1&class=spot&id=3", opened.getDataString());
    }

    /**
     * Reads the view's declared field "map"; setAccessible lets the test read it even if it is not
     * public, and a missing field throws NoSuchFieldException.
     */
    private static GoogleMap mapOf(MapView view) throws Exception {
        final Field f = MapView.class.getDeclaredField("map");
        f.setAccessible(true);
        return (GoogleMap) f.get(view);
    }

    /**
     * Builds a fresh list on each call, in the order getMapObjects yields them, so each call
     * reflects what the map holds at that moment.
     */
    private static List<Marker> markers(GoogleMap map) {
        final List<Marker> markers = new ArrayList<>();
        for (MapObject o : map.getMapObjects()) {
            if (o instanceof Marker) {
                markers.add((Marker) o);
            }
        }
        return markers;
    }
}
