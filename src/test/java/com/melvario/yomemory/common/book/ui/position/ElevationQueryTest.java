/*
 * Tests elevation queries against a local ElevationService, whose address reaches the app through
 * the "yomemory.elevation" system property. Each track test builds a book with TrackBook, then
 * goes through downloadFixOf, which opens the track editor and its fix page and taps download. It
 * then idles the main looper until a toast appears. The tests check the stored altitudes on
 * success, how long each idle held the main thread when the service can't be reached, and the
 * count of Volley dispatcher threads once the page is gone. The position test opens the editor by
 * link, picks the altitude popup's query item and waits for the model's altitude.
 */
package com.melvario.yomemory.common.book.ui.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SharedScreens;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.gps.TrackDataTableManager;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.track.TrackBook;

import elevationstandin.ElevationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.location.GeoMath;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The elevation queries, answered by the stand-in service that yomemory.elevation points at. */
@RunWith(RobolectricTestRunner.class)
public class ElevationQueryTest {

    /**
     * Each test starts its own service in startService and stops it in stopService.
     */
    private ElevationService service;

    @Before
    public void startService() throws Exception {
        service = ElevationService.start();
        // The property is set only after start, once the service has an address to give.
        System.setProperty("yomemory.elevation", service.address());
    }

    @After
    public void stopService() {
        // The property is cleared before the service stops, so no later test picks up an address
        // nobody answers.
        System.clearProperty("yomemory.elevation");
        service.stop();
    }

    @Test
    public void trackEditorsDownloadFixesTheElevationsOfTheTrack() throws Exception {
        // Twelve points 0.0002 degrees of latitude apart; for example i = 3 gives latitude
        // 30.2506, altitude 13 and time "01:13".
        final String[] points = new String[12];
        for (int i = 0; i < points.length; i++) {
            points[i] = TrackBook.point(30.25 + i * 0.0002, 120.15, 10 + i, "01:" + (10 + i));
        }
        final BookAccessor book = TrackBook.create(points);
        final GpsItem.NewRoute track = book.getBookConfig().getTable(TrackObjTableManager.class).listAll().get(0);
        // The fix runs off the main thread, so the loop idles up to 100 times until any toast
        // appears.
        downloadFixOf(track);
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            TagPhotoBook.idle();
        }
        assertEquals("海拔修正已保存", ShadowToast.getTextOfLatestToast());

        // The saved points are read back over the route's time span, from its first location's
        // time to its last.
        final TrackData saved = book.getBookConfig().getTable(TrackDataTableManager.class)
                .buildTrack(false, 0f, track.getBeginLocation().getTime(), track.getEndLocation().getTime());
        // Every point must come back, each with the service's elevation at its own coordinates
        // within 0.05.
        assertEquals(points.length, saved.length);
        for (int i = 0; i < saved.length; i++) {
            assertEquals("point " + i, ElevationService.elevation(saved.getLatitude(i), saved.getLongitude(i)),
                    saved.getAltitude(i), 0.05);
        }
    }

    /** A service that can't be reached fails the fix after its retries, and the screen waits for none of them. */
    @Test
    public void unreachableServiceFailsTheFixWithoutHoldingTheScreen() throws Exception {
        // Starting and at once stopping a service yields an address where nothing answers.
        final ElevationService gone = ElevationService.start();
        gone.stop();
        System.setProperty("yomemory.elevation", gone.address());
        final BookAccessor book = TrackBook.create(TrackBook.point(30.25, 120.15, 10, "01:10"),
                TrackBook.point(30.26, 120.15, 20, "01:20"));
        downloadFixOf(book.getBookConfig().getTable(TrackObjTableManager.class).listAll().get(0));
        // Each idle is timed and the longest is kept; if requests or their retries ran on the main
        // thread, one idle would last well past 3000 ms.
        long longest = 0;
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            final long start = System.currentTimeMillis();
            TagPhotoBook.idle();
            longest = Math.max(longest, System.currentTimeMillis() - start);
        }
        assertEquals("海拔修正失败", ShadowToast.getTextOfLatestToast());
        assertTrue("main thread held for " + longest + " ms", longest < 3000);
    }

    /** A fix page that is gone (here the screen turned) leaves none of its request threads running. */
    @Test
    public void aGoneFixPageLeavesNoRequestThreadsRunning() throws Exception {
        // Dispatcher threads left by earlier tests are counted first, so only this test's threads
        // are judged.
        final int before = requestThreads();
        final BookAccessor book = TrackBook.create(TrackBook.point(30.25, 120.15, 10, "01:10"),
                TrackBook.point(30.26, 120.15, 20, "01:20"));
        final FragmentActivity fix = downloadFixOf(book.getBookConfig().getTable(TrackObjTableManager.class).listAll().get(0));
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            TagPhotoBook.idle();
        }
        assertEquals("海拔修正已保存", ShadowToast.getTextOfLatestToast());
        // Recreating the activity stands for a screen turn, which ends the fix page that started
        // the requests.
        fix.recreate();
        // The threads stop on their own time, so the loop idles up to 50 times while the count is
        // still above the starting one.
        for (int i = 0; i < 50 && requestThreads() > before; i++) {
            TagPhotoBook.idle();
        }
        // another test's stopped queue may end meanwhile, so fewer than before is fine too
        assertTrue(requestThreads() + " request threads", requestThreads() <= before);
    }

    /**
     * Counts every live Volley NetworkDispatcher and CacheDispatcher thread in the JVM, found
     * through Thread.getAllStackTraces.
     */
    private static int requestThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && (thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher)) {
                count++;
            }
        }
        return count;
    }

    /** Opens the track's editor, its elevation fix page, and taps the fix's download; returns the fix page's activity. */
    private static FragmentActivity downloadFixOf(GpsItem.NewRoute track) {
        // The editor is opened with the track object's id as its "id" parameter.
        final FragmentActivity editor = TagPhotoBook.open("map_track_edit", "id",
                String.valueOf(track.getObject().getId()));
        ((Toolbar) editor.findViewById(R.id.activity_toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_ele_fix, 0);
        // The fix page is the activity the editor's menu started, launched here from that intent.
        final FragmentActivity fix = TagPhotoBook.start(shadowOf(editor).getNextStartedActivity());
        ((Toolbar) fix.findViewById(R.id.activity_toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_download, 0);
        return fix;
    }

    @Test
    public void positionEditorsQueryFillsTheAltitude() throws Exception {
        // The link starts with alt=0, which the wait loop below reads as not yet filled in.
        final FragmentActivity screen = (FragmentActivity) SharedScreens.launch("yomemory://ui/position_edit?target="
                + Uri.encode("yomemory://object/photo?id=3") + "&lat=30.5&lon=114.25&alt=0");
        TagPhotoBook.idle();
        // the altitude shows in edit mode
        screen.findViewById(R.id.location_editor_begin_edit_box).performClick();
        TagPhotoBook.idle();
        screen.findViewById(R.id.location_attribute_altitude).performClick();
        TagPhotoBook.idle();
        // the popup's 查询 item, as a tap picks it
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews()) {
            final ListView list = listIn(root);
            for (int i = 0; list != null && i < list.getCount(); i++) {
                if ("查询".equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    // The item click passes no view and uses i for both the position and the id.
                    list.performItemClick(null, i, i);
                }
            }
        }
        final PositionModel model = (PositionModel) ((PositionEditorPage<?, ?>) TagPhotoBook.page(screen)).getControllerModel();
        // Waits up to 100 idles while the altitude is still 0.
        for (int i = 0; i < 100 && model.getNewPosition().getAltitude() == 0; i++) {
            TagPhotoBook.idle();
        }
        // The expected altitude is the service's elevation rounded to one decimal: 12.34 gives
        // Math.round(123.4) = 123, then 12.3.
        assertEquals(Math.round(ElevationService.elevation(30.5, 114.25) * 10) / 10.0,
                model.getNewPosition().getAltitude(), 1e-9);
        assertEquals(GeoMath.format(model.getNewPosition().getAltitude()),
                ((TextView) screen.findViewById(R.id.location_attribute_altitude)).getText().toString());
    }

    /**
     * Searches the tree depth first and returns the first ListView found, or null; on a view that
     * isn't a ViewGroup the loop ends at once.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
