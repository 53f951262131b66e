/*
 * Exports small tracks through GpxExporter into a temporary folder, then parses the written file
 * with the platform SAX parser and a GpxReader. The reader hands each point and each finished
 * track to listener callbacks, which append them to plain lists, and the assertions compare those
 * lists with what was written. A separate check reads the raw file text under a comma-decimal
 * locale, and a third test feeds inline GPX to show that one element's values don't carry over to
 * the next point.
 */
package org.melvario.g.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.xml.sax.InputSource;
import org.melvario.g.time.IsoTimeFormats;
import org.melvario.location.TimedLocation;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A track exported to GPX reads back through GpxReader as the same points. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GpxExportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Installs the patterns IsoTimeFormats uses once for the class, so they are in place before
     * any export or parse below runs.
     */
    @BeforeClass
    public static void formats() {
        IsoTimeFormats.initialize("yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd", "HH:mm:ss", "HH");
    }

    @Test
    public void trackRoundTripsAndUntimedPointsAreLeftOut() throws Exception {
        // The "out" folder does not exist under the temporary root yet, and the test still expects
        // open to return null for this path.
        File file = new File(folder.getRoot(), "out/track.gpx");
        GpxExporter exporter = new GpxExporter();
        assertNull(exporter.open(file.getPath(), "me & you"));
        // The track name and the file name carry '<', '>' and '&', so the read-back name only
        // matches if they were escaped when written; the middle point has time 0.
        exporter.beginTrack("318 <day 1>", "Chengdu")
                .writePoint(1464263356000L, 30.6586, 104.0648, 500)
                .writePoint(0L, 30.7, 104.1, 0)
                .writePoint(1464263416000L, 30.6590, 104.0700, 0);
        assertNull(exporter.close());

        final List<TimedLocation> points = new ArrayList<>();
        final List<String> tracks = new ArrayList<>();
        SAXParserFactory.newInstance().newSAXParser().parse(file, reader(points, tracks, false, true));

        // Three points were written but two come back, because the point with time 0 is left out.
        assertEquals(2, points.size());
        assertEquals(1464263356000L, points.get(0).getTime());
        assertEquals(30.6586, points.get(0).getLatitude(), 1e-6);
        assertEquals(104.0648, points.get(0).getLongitude(), 1e-6);
        assertEquals(500, points.get(0).getAltitude(), 1e-6);
        assertEquals(1464263416000L, points.get(1).getTime());
        // An altitude of 0 is written and read back as 0, not dropped.
        assertEquals(0, points.get(1).getAltitude(), 1e-6);
        // onTrackEnd fired once, joining name and desc as "name|desc".
        assertEquals("[318 <day 1>|Chengdu]", tracks.toString());
    }

    @Test
    public void commaLocaleStillWritesPointDecimalsInsideASegment() throws Exception {
        File file = new File(folder.getRoot(), "de.gpx");
        Locale locale = Locale.getDefault();
        // Under the German locale a plain number format would print "500,5"; the assertions below
        // require dots.
        Locale.setDefault(Locale.GERMANY);
        try {
            GpxExporter exporter = new GpxExporter();
            assertNull(exporter.open(file.getPath(), "me"));
            exporter.beginTrack("day", null).writePoint(1464263356000L, 30.6586, 104.0648, 500.5);
            assertNull(exporter.close());
        } finally {
            // Restoring the default in finally keeps the German locale from leaking into later
            // tests even if the export throws.
            Locale.setDefault(locale);
        }
        // Line breaks are removed so the contains checks match tags the exporter may have put on
        // separate lines.
        String gpx = new String(Files.readAllBytes(file.toPath()), "UTF-8").replaceAll("\\R", "");
        assertTrue(gpx, gpx.contains("<trkseg><trkpt lat=\"30.6586\" lon=\"104.0648\"><ele>500.5</ele>"));
        // Closing the exporter ended the open point, segment and track in that order.
        assertTrue(gpx, gpx.contains("</trkpt></trkseg></trk>"));
    }

    @Test
    public void leftOutWaypointLendsNoTimeOrElevationToTheNextRoutePoint() throws Exception {
        final List<TimedLocation> points = new ArrayList<>();
        // The waypoint has elevation and time, but the route point after it has neither.
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<gpx>"
                + "<wpt lat=\"30.1\" lon=\"104.1\"><ele>900</ele><time>2016-05-26T11:49:16Z</time></wpt>"
                + "<rte><rtept lat=\"30.2\" lon=\"104.2\"/></rte></gpx>")),
                reader(points, new ArrayList<String>(), true, false));

        // With route on and track off, only the route point is reported.
        assertEquals(1, points.size());
        // Time 0 and altitude 0 show that the waypoint's 900 and its time were not kept for the
        // route point.
        assertEquals(0L, points.get(0).getTime());
        assertEquals(0, points.get(0).getAltitude(), 1e-6);
        assertEquals(30.2, points.get(0).getLatitude(), 1e-6);
    }

    /** A reader that takes no waypoints, collecting the points and the ended tracks. */
    private static GpxReader reader(final List<TimedLocation> points, final List<String> tracks,
            boolean route, boolean track) {
        // The time checks above rely on this shifter leaving times exactly as written in the file.
        return new GpxReader(null, new GpxHandler.TimeShifter.IdentityTimeShifter(),
                new GpxHandler.ExportListener() {
                    @Override
                    public void onPoint(@NonNull TimedLocation point) {
                        points.add(point);
                    }

                    @Override
                    public void onTrackEnd(@NonNull WaypointInfo info) {
                        tracks.add(info.name + "|" + info.desc);
                    }

                    // Nothing is collected from this callback.
                    @Override
                    public void of(@NonNull WaypointInfo info) {
                    }
                }, false, route, track);
    }
}
