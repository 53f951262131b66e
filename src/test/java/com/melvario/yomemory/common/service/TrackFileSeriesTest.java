/*
 * Writes small GPX files into a cache folder and runs TrackFileParseService once over that folder
 * through Robolectric. It then reads back the routes stored in the local book's track table. The
 * checks cover how many routes come from how many tracks, each route's name and description, and
 * the distances written into the description. Each test empties its own folder first, so only the
 * files it writes are imported.
 */
package com.melvario.yomemory.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.cache.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One track import task over a folder of GPX files: each file's route measures its own distance. */
@RunWith(RobolectricTestRunner.class)
public class TrackFileSeriesTest {

    /**
     * Writes one track with two points 0.01 degrees of latitude apart at the same longitude, timed
     * ten minutes apart on the given day. A 0.01-degree step of latitude is about 1.11 km, which
     * is the per-file distance the first test expects.
     */
    private static void gpx(File file, double lat, String day) throws Exception {
        try (FileWriter w = new FileWriter(file)) {
            w.write("<?xml version=\"1.0\"?><gpx><trk><trkseg>"
                    + "<trkpt lat=\"" + lat + "\" lon=\"120.15\"><time>" + day + "T01:00:00Z</time></trkpt>"
                    + "<trkpt lat=\"" + (lat + 0.01) + "\" lon=\"120.15\"><time>" + day + "T01:10:00Z</time></trkpt>"
                    + "</trkseg></trk></gpx>");
        }
    }

    @Test
    public void secondFileRouteDoesNotCountTheFirstFilesDistance() throws Exception {
        // The service writes its routes into this book; its id, BookFixtures.LOCAL_BOOK, is passed
        // as the "book" extra.
        final BookAccessor book = BookFixtures.createLocalBook();
        final File dir = new File(YomApp.getInstance().getCacheDir(), "gpx-series");
        // The folder is deleted before being made again, so GPX files left by an earlier run can't
        // add routes to the count.
        FileUtils.deleteRecursive(dir);
        dir.mkdirs();
        // The two files fall on consecutive days, and the assertions expect a.gpx's route first
        // and b.gpx's second.
        gpx(new File(dir, "a.gpx"), 30.25, "2016-05-26");
        gpx(new File(dir, "b.gpx"), 30.40, "2016-05-27");
        final Intent intent = new Intent(YomApp.getInstance(), TrackFileParseService.class)
                .putExtra("book", BookFixtures.LOCAL_BOOK).putExtra("path", dir.getAbsolutePath());
        // onHandleIntent is called directly on the created service, so the whole import runs on
        // the test thread and finishes before the table is read.
        Robolectric.buildIntentService(TrackFileParseService.class, intent).create().get().onHandleIntent(intent);

        final List<GpsItem.NewRoute> routes = book.getBookConfig().getTable(TrackObjTableManager.class).listAll();
        // One track per file gives one route per file.
        assertEquals(2, routes.size());
        // The first route's own distance and the running total are equal: 1.11 km each.
        assertTrue(routes.get(0).getDesc(), routes.get(0).getDesc().endsWith("距离1.11公里，总距离1.11公里"));
        // the task's total runs on across files; the route's own distance starts again
        assertTrue(routes.get(1).getDesc(), routes.get(1).getDesc().endsWith("距离1.11公里，总距离2.22公里"));
    }

    /**
     * Builds one trk element whose desc is the name followed by 的路. It has two points 0.01 degrees
     * apart (about 1.11 km), ten minutes apart, starting at the given hour.
     */
    private static String track(String name, String day, String hour) {
        return "<trk><name>" + name + "</name><desc>" + name + "的路</desc><trkseg>"
                + "<trkpt lat=\"30.25\" lon=\"120.15\"><time>" + day + "T" + hour + ":00:00Z</time></trkpt>"
                + "<trkpt lat=\"30.26\" lon=\"120.15\"><time>" + day + "T" + hour + ":10:00Z</time></trkpt></trkseg></trk>";
    }

    @Test
    public void eachTrackElementNamesItsOwnRoute() throws Exception {
        final BookAccessor book = BookFixtures.createLocalBook();
        // A separate folder from the first test, so the two tests' files never mix.
        final File dir = new File(YomApp.getInstance().getCacheDir(), "gpx-names");
        FileUtils.deleteRecursive(dir);
        dir.mkdirs();
        // two tracks of one day in one file, the next day's in another
        try (FileWriter w = new FileWriter(new File(dir, "a.gpx"))) {
            w.write("<gpx>" + track("宝石山晨走", "2016-05-26", "01") + track("江边夜跑", "2016-05-26", "11") + "</gpx>");
        }
        try (FileWriter w = new FileWriter(new File(dir, "b.gpx"))) {
            w.write("<gpx>" + track("钱塘江", "2016-05-27", "02") + "</gpx>");
        }
        final Intent intent = new Intent(YomApp.getInstance(), TrackFileParseService.class)
                .putExtra("book", BookFixtures.LOCAL_BOOK).putExtra("path", dir.getAbsolutePath());
        // handleIntent runs the same intent synchronously, like the direct onHandleIntent call in
        // the first test.
        Robolectric.buildIntentService(TrackFileParseService.class, intent).create().handleIntent();

        final List<GpsItem.NewRoute> routes = book.getBookConfig().getTable(TrackObjTableManager.class).listAll();
        // Three trk elements give three routes, even though there are only two files.
        assertEquals(3, routes.size());
        final String[] names = {"宝石山晨走", "江边夜跑", "钱塘江"};
        // The routes are expected in the order the tracks appear: a.gpx's two in file order, then
        // b.gpx's one.
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], routes.get(i).getName());
            // The description is taken from the track's own desc element, not built from distances
            // as in the first test.
            assertEquals(names[i] + "的路", routes.get(i).getDesc());
        }
    }
}
