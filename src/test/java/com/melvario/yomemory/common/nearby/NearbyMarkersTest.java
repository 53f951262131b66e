/*
 * Robolectric tests that a nearby page marks places around a simulated GPS fix, for both the
 * search over all books and the page for one book. setUp creates the template book, grants both
 * location permissions and enables the GPS provider on the shadowed LocationManager before any
 * screen launches. Each test then opens its page and passes it to the shared check. That check
 * sends the fix, polls the Baidu map until markers appear, and then checks the marker count and
 * the camera.
 */
package com.melvario.yomemory.common.nearby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.melvario.yomemory.common.app.SharedScreens;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Nearby search over the books and in one book (template "cafes": two cafés in Hangzhou, one in
 * Beijing, with a marker renderer) after a GPS fix in Hangzhou that has an altitude.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyMarkersTest {

    /**
     * Set in setUp and used again by the check, so the fix is simulated on the same shadowed
     * manager whose provider was enabled.
     */
    private LocationManager manager;

    @Before
    public void setUp() throws Exception {
        BookFixtures.createTemplateBook("cafes");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void nearbyMarksTheTwoCafesNearTheFix() throws Exception {
        assertShowsTheTwoCafesNearTheFix(SharedScreens.launch("yomemory://ui/nearby"));
    }

    @Test
    public void nearbyInBookMarksTheTwoCafesNearTheFix() throws Exception {
        final Bundle args = new Bundle();
        // The page for one book reads its book id from the argument named book.
        args.putLong("book", BookFixtures.LOCAL_BOOK);
        assertShowsTheTwoCafesNearTheFix(SharedScreens.openPage("nearby_in_book", args));
    }

    /**
     * Sends the page a fix at 30.25,120.15, 12 m high: its map marks the two cafés there and
     * centres on the fix.
     */
    private void assertShowsTheTwoCafesNearTheFix(Activity screen) {
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.15);
        fix.setAltitude(12);
        fix.setTime(System.currentTimeMillis());
        // The fix is sent only after the screen is up, so the page must already be listening when
        // it arrives.
        shadowOf(manager).simulateLocation(fix);
        final MapView map = BookScreens.find(screen.getWindow().getDecorView(), MapView.class);
        // Idles at most 50 times, and stops early once two markers exist. The extra idle after the
        // loop lets any further marker arrive, so the exact count of 2 catches a third one.
        for (int i = 0; i < 50 && TagPhotoBook.overlays(map, Marker.class).size() < 2; i++) {
            TagPhotoBook.idle();
        }
        TagPhotoBook.idle();
        assertEquals(2, TagPhotoBook.overlays(map, Marker.class).size());
        final LatLng camera = map.getMap().getMapStatus().target;
        // Each camera coordinate must lie within 0.05 degrees of the fix.
        assertEquals(30.25, camera.latitude, 0.05);
        assertEquals(120.15, camera.longitude, 0.05);
    }
}
