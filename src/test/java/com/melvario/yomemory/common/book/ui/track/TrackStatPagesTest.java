/*
 * Builds tracks and a route from GPX through the parse services and reads the track data back from
 * the book's tables. It checks the statistics both through the pages BookPageFactory makes and
 * through the fields of TrackStatistics. show hosts a page's fragment in a bare activity and
 * scrolls its list row by row, collecting every text seen in first-seen order without duplicates.
 * The route test instead opens the route viewer, selects its second tab and scrolls that tab's
 * list itself. With only two points, the factory is expected to make no statistics page.
 */
package com.melvario.yomemory.common.book.ui.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.gps.RouteObjTableManager;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;
import com.melvario.yomemory.common.service.RouteFileParseService;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.gps.TrackDataTableManager;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.book.ui.BookPageFactory;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.gps.GpsDataPlug;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.cache.FileUtils;
import org.melvario.model.Message2;
import org.melvario.ui.ControllerLauncher;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The track and route statistics pages, as a day page and a route viewer make them. */
@RunWith(RobolectricTestRunner.class)
public class TrackStatPagesTest {

    /**
     * The launcher's controller is a Fragment; commitNow adds it synchronously, so its view exists
     * before the list is looked up.
     */
    private static List<String> show(ControllerLauncher launcher) {
        final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, (Fragment) launcher.getController()).commitNow();
        TagPhotoBook.idle();
        // the list shows a screenful at a time: scroll through its rows
        final RecyclerView list = (RecyclerView) ((Fragment) launcher.getController()).getView()
                .findViewById(R.id.common_ListView);
        // A LinkedHashSet keeps first-seen order and drops texts seen again at later scroll
        // positions.
        final Set<String> texts = new LinkedHashSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling to each index and idling binds that row, because only rows within the
            // visible area are laid out.
            list.scrollToPosition(i);
            TagPhotoBook.idle();
            texts.addAll(BookScreens.texts(host));
        }
        return new ArrayList<>(texts);
    }

    @Test
    public void statisticsShowTheTracksNumbers() throws Exception {
        // 0.01 degree of latitude is 1.11 km: 3.33 km in all; 50 m up to 60 m, then 40 m down
        final BookAccessor book = TrackBook.create(TrackBook.point(30.25, 120.15, 10, "01:00"),
                TrackBook.point(30.26, 120.15, 60, "01:10"), TrackBook.point(30.27, 120.15, 20, "01:20"),
                TrackBook.point(30.28, 120.15, 20, "01:30"));
        // queryPoints gets true and 0f, as a day page passes them, and the book's first listed
        // track, which here is the only one.
        final TrackData data = book.getBookConfig().getTable(TrackDataTableManager.class).queryPoints(true, 0f,
                book.getBookConfig().getTable(TrackObjTableManager.class).listAll().get(0));
        final Message2 title = Message2.of("统计");

        // The track page takes the data through a TrackDataPlug; the range 01:00 - 01:30 is the
        // first and last point times.
        List<String> texts = show(BookPageFactory.createTrackStatPage(this, title, new GpsDataPlug.TrackDataPlug(data)));
        // highest 60, lowest 10 (the first point), climb 50, descent 40
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("01:00 - 01:30", "3.33", "60", "10", "50", "40")));

        // The route page gets the same data through a RouteDataPlug; its expected texts omit the
        // time range and the highest altitude 60.
        texts = show(BookPageFactory.createRouteStatPage(this, title, new GpsDataPlug.RouteDataPlug(data)));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("3.33", "10", "50", "40")));
    }

    /** The statistics of the book's one track, as a day page queries them. */
    private static TrackStatistics stats(String... points) throws Exception {
        final BookAccessor book = TrackBook.create(points);
        return book.getBookConfig().getTable(TrackDataTableManager.class).queryPoints(true, 0f,
                book.getBookConfig().getTable(TrackObjTableManager.class).listAll().get(0)).getStatData();
    }

    @Test
    public void theSegmentOpenAtTheLastPointIsCounted() throws Exception {
        // 333 m: one 500 m segment, closed at the last point: its middle altitude 70 is 30 m above
        // the start, and the last point 10 m above that
        TrackStatistics s = stats(TrackBook.point(30.25, 120.15, 40, "01:00"), TrackBook.point(30.251, 120.15, 70, "01:05"),
                TrackBook.point(30.252, 120.15, 100, "01:10"), TrackBook.point(30.253, 120.15, 80, "01:15"));
        // The extremes are the highest point, 100, and the 40 at the start; the climb is the 40 m
        // traced above, and the 20 m fall from 100 to 80 inside the same segment leaves the
        // descent at 0.
        assertEquals(100, s.up.extremeValue, 1e-6);
        assertEquals(40, s.down.extremeValue, 1e-6);
        assertEquals(40, s.up.elevationMin, 1e-6);
        assertEquals(0, s.down.elevationMin, 1e-6);
        // steps of 620 m: the last point closes a segment, then falls 20 m from it
        s = stats(TrackBook.point(30.25, 120.15, 30, "01:00"), TrackBook.point(30.2556, 120.15, 45, "01:10"),
                TrackBook.point(30.2612, 120.15, 25, "01:20"));
        // Each 0.0056 degree step is about 622 m, so each point closes a segment of its own: 30 to
        // 45 gives the 15 m climb and 45 to 25 gives the 20 m descent.
        assertEquals(15, s.up.elevationMin, 1e-6);
        assertEquals(20, s.down.elevationMin, 1e-6);
    }

    @Test
    public void routeViewersStatisticsTabShowsTheRoutesNumbers() throws Exception {
        final BookAccessor book = BookFixtures.createLocalBook();
        BookInstallManager.getInstance().refresh(RuntimeEnvironment.getApplication(), true);
        final File dir = new File(YomApp.getInstance().getCacheDir(), "routes");
        FileUtils.deleteRecursive(dir);
        dir.mkdirs();
        // Four route points 0.01 degree apart with heights 20, 50, 90 and 60; unlike the track
        // fixtures, these points carry no times.
        final StringBuilder gpx = new StringBuilder("<gpx><rte><name>北高峰</name>");
        final int[] heights = {20, 50, 90, 60};
        for (int i = 0; i < heights.length; i++) {
            gpx.append("<rtept lat=\"").append(30.25 + i * 0.01).append("\" lon=\"120.15\"><ele>")
                    .append(heights[i]).append("</ele></rtept>");
        }
        try (FileWriter w = new FileWriter(new File(dir, "r.gpx"))) {
            w.write(gpx.append("</rte></gpx>").toString());
        }
        // as the route list's import starts it
        final Intent intent = new Intent(YomApp.getInstance(), RouteFileParseService.class)
                .putExtra("book", BookFixtures.LOCAL_BOOK).putExtra("path", dir.getAbsolutePath())
                .putExtra("point", false).putExtra("route", true).putExtra("track", true);
        // handleIntent runs the service's work on this thread, so the route table is filled before
        // the next line reads it.
        Robolectric.buildIntentService(RouteFileParseService.class, intent).create().handleIntent();
        final long id = book.getBookConfig().getTable(RouteObjTableManager.class).listAll().get(0).getObject().getId();

        final FragmentActivity viewer = TagPhotoBook.open("route_view", "id", String.valueOf(id));
        // Waiting for 当日统计 ensures the viewer's tabs are built before the second tab is selected.
        BookScreens.awaitText(viewer, "当日统计");
        find(viewer.getWindow().getDecorView(), TabLayout.class).getTabAt(1).select();
        // 总距离 appearing shows that the statistics tab's list has been bound.
        BookScreens.awaitText(viewer, "总距离");
        // scroll through the statistics' rows
        final RecyclerView rows = find(viewer.getWindow().getDecorView(), RecyclerView.class);
        // A List rather than a set, so that indexOf can find a label and the value right after it;
        // texts repeated across scrolls are kept, and indexOf uses the first one.
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            TagPhotoBook.idle();
            texts.addAll(BookScreens.texts(viewer));
        }
        // the first point is the lowest; the last step goes down 30 m
        assertEquals(texts.toString(), "20", texts.get(texts.indexOf("最低海拔") + 1));
        assertEquals(texts.toString(), "30", texts.get(texts.indexOf("累计下降") + 1));
    }

    /** The first view of the type in the tree. */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof check in the loop condition ends the loop at once for a leaf, so a plain
        // View is only matched against itself.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void twoPointsGiveNoStatistics() throws Exception {
        final BookAccessor book = TrackBook.create(TrackBook.point(30.25, 120.15, 10, "01:00"),
                TrackBook.point(30.26, 120.15, 60, "01:10"));
        final TrackData data = book.getBookConfig().getTable(TrackDataTableManager.class).queryPoints(true, 0f,
                book.getBookConfig().getTable(TrackObjTableManager.class).listAll().get(0));
        // With only two points, the factory returns null instead of a page.
        assertNull(BookPageFactory.createTrackStatPage(this, Message2.of("统计"), new GpsDataPlug.TrackDataPlug(data)));
    }
}
