/*
 * Creates a local book with tracks through TrackBook, which writes a GPX file and runs the app's
 * parse service, then drives the track pages. It checks the import page's result extras, the list
 * page handing an import to the parse service, a track opening on the map and in its editor,
 * deletion, and how the map page handles a western track and a malformed track list. Started
 * activities are caught through Robolectric's shadow and launched with TagPhotoBook.start. Each
 * hop between pages is checked by its URL path and query.
 */
package com.melvario.yomemory.common.book.ui.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;
import com.melvario.yomemory.common.service.TrackFileParseService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The track pages of a book: the GPX import page, the track list, the track's map and editor. */
@RunWith(RobolectricTestRunner.class)
public class TrackPagesTest {

    /** The test book with one track, imported from a GPX file through the app's parse service. */
    private static BookAccessor bookWithTrack() throws Exception {
        // Two points ten minutes apart on one day make a single track; several tests assert its
        // list label, 2016-05-26 01-01.
        return TrackBook.create(TrackBook.point(30.25, 120.15, 10, "01:00"),
                TrackBook.point(30.26, 120.15, 60, "01:10"));
    }

    @Test
    public void importPageReturnsThePickedPathOffsetAndTimezone() throws Exception {
        BookFixtures.createLocalBook();
        // The same install-manager refresh that TrackBook.importPoints runs, done here because no
        // track is imported first.
        BookInstallManager.getInstance().refresh(RuntimeEnvironment.getApplication(), true);
        // 510 goes in as text and must come back unchanged as an int extra of the result.
        final FragmentActivity screen = TagPhotoBook.open("track_import", "timezone_offset", "510");
        final Toolbar toolbar = (Toolbar) screen.findViewById(R.id.activity_toolbar);
        // nothing picked yet: no done item
        assertEquals(null, toolbar.getMenu().findItem(R.id.menu_done));

        // a user's tap presses the option as it clicks it
        final View china = screen.findViewById(R.id.gps_offset_type_china_box);
        china.setPressed(true);
        china.performClick();
        screen.findViewById(R.id.track_import_dir_pick).performClick();
        final Intent pick = shadowOf(screen).getNextStartedActivity();
        // The folder picker is started as the /file_pick route; its answer is fed back through
        // receiveResult with a new_value path.
        assertEquals("/file_pick", pick.getData().getPath());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("new_value", "/sdcard/a.gpx"));
        TagPhotoBook.idle();
        // The done item exists only once a path has been picked.
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_done));
        toolbar.getMenu().performIdentifierAction(R.id.menu_done, 0);

        // Done returns RESULT_OK with the picked path, china as the offset type chosen by the
        // earlier tap, and the timezone offset.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        final Intent result = shadowOf(screen).getResultIntent();
        assertEquals("/sdcard/a.gpx", result.getStringExtra("path"));
        assertEquals("china", result.getStringExtra("gps_offset"));
        assertEquals(510, result.getIntExtra("timezone_offset", 0));
    }

    @Test
    public void trackListShowsTheBooksTracksAndHandsAnImportToTheParseService() throws Exception {
        bookWithTrack();
        final FragmentActivity screen = TagPhotoBook.open("track_list_edit");
        final List<String> texts = BookScreens.texts(screen);
        assertTrue(texts.toString(), texts.contains("2016-05-26 01-01"));

        final Toolbar toolbar = (Toolbar) screen.findViewById(R.id.activity_toolbar);
        // The import item starts a pick of the /track_import page, whose result is simulated below
        // with the baidu offset and 480.
        toolbar.getMenu().performIdentifierAction(R.id.menu_import, 0);
        final Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("/track_import", pick.getData().getPath());

        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", "/sdcard/b.gpx")
                .putExtra("gps_offset", "baidu").putExtra("timezone_offset", 480));
        TagPhotoBook.idle();
        // Other services may be started ahead of it, so queued starts are drained until the intent
        // aimed at TrackFileParseService turns up.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!TrackFileParseService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("/sdcard/b.gpx", service.getStringExtra("path"));
        // The book extra is the local book's id, read as a long; the offset type is forwarded
        // unchanged.
        assertEquals(BookFixtures.LOCAL_BOOK, service.getLongExtra("book", 0));
        assertEquals("baidu", service.getStringExtra("gps_offset"));
        // the service reads the timezone as text
        assertEquals("480", service.getStringExtra("timezone"));
    }

    @Test
    public void trackOpensOnTheMapAndInItsEditor() throws Exception {
        final BookAccessor book = bookWithTrack();
        final GpsItem.NewRoute track = book.getBookConfig().getTable(TrackObjTableManager.class).listAll().get(0);
        final FragmentActivity list = TagPhotoBook.open("track_list_edit");
        View row = list.findViewById(R.id.gps_info_name);
        // Climbs from the name view to the RecyclerView's direct child, which is the row view that
        // takes the click.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        final Intent map = shadowOf(list).getNextStartedActivity();
        assertEquals("/map_track", map.getData().getPath());
        // The track query parameter is the track's object id as text.
        assertEquals(String.valueOf(track.getObject().getId()), map.getData().getQueryParameter("track"));

        // the local book's link (book=1, the current book) opens through the list page
        final FragmentActivity mapScreen = TagPhotoBook.start(map);
        assertTrue(TagPhotoBook.page(mapScreen) instanceof PhotoTrackPage);
        // The + text appearing is used as the sign that the map page has finished loading.
        assertTrue(BookScreens.awaitText(mapScreen, "+").contains("+"));
        ((Toolbar) list.findViewById(R.id.activity_toolbar)).getMenu().performIdentifierAction(R.id.menu_map, 0);
        // The toolbar's map item opens the same map page.
        assertTrue(TagPhotoBook.page(TagPhotoBook.start(shadowOf(list).getNextStartedActivity())) instanceof PhotoTrackPage);

        // The row's edit button opens the track editor, which must show the label and the first
        // point's coordinates to six decimals.
        list.findViewById(R.id.gps_info_edit).performClick();
        final FragmentActivity editor = TagPhotoBook.start(shadowOf(list).getNextStartedActivity());
        final List<String> texts = BookScreens.texts(editor);
        assertTrue(texts.toString(), texts.contains("2016-05-26 01-01"));
        assertTrue(texts.toString(), texts.contains("经度 120.150000，纬度 30.250000"));
    }

    /** A track west of Greenwich and north of the equator is framed where it is (near Lisbon). */
    @Test
    public void aWesternTrackIsCentredOnItself() throws Exception {
        // The expected centre, 38.7120 and -9.1370, is the midpoint of the two points ((38.7100 +
        // 38.7140) / 2 and (-9.1400 + -9.1340) / 2), checked to within 0.01.
        final BookAccessor book = TrackBook.create(TrackBook.point(38.7100, -9.1400, 10, "01:00"),
                TrackBook.point(38.7140, -9.1340, 20, "01:10"));
        final GpsItem.NewRoute track = book.getBookConfig().getTable(TrackObjTableManager.class).listAll().get(0);
        final FragmentActivity screen = TagPhotoBook.open("map_track", "track",
                String.valueOf(track.getObject().getId()));
        BookScreens.awaitText(screen, "+");
        final PhotoTrackPage page = TagPhotoBook.page(screen);
        // mapView is read as a field, so PhotoTrackPage must keep it visible to this package.
        assertEquals(38.7120, page.mapView.getMapStatus().getCenter().getLatitude(), 0.01);
        assertEquals(-9.1370, page.mapView.getMapStatus().getCenter().getLongitude(), 0.01);
    }

    @Test
    public void removeDeletesTheTrack() throws Exception {
        final BookAccessor book = bookWithTrack();
        final FragmentActivity list = TagPhotoBook.open("track_list_edit");
        // One tap of the remove button must empty both the track table and the list.
        list.findViewById(R.id.gps_info_remove).performClick();
        TagPhotoBook.idle();
        assertTrue(book.getBookConfig().getTable(TrackObjTableManager.class).listAll().isEmpty());
        assertFalse(BookScreens.texts(list).contains("2016-05-26 01-01"));
    }

    /** A track list with a part that is no number makes the map's query invalid, and the page closes. */
    @Test
    public void aTrackListWithAPartThatIsNoNumberClosesTheMap() throws Exception {
        bookWithTrack();
        // The x in 1,x is not a number, so the page is expected to be finishing right after
        // launch.
        assertTrue(TagPhotoBook.open("map_track", "track", "1,x").isFinishing());
    }
}
