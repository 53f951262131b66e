/*
 * Exercises a track's editors on a book built from five timed points. setUp expects the book to
 * hold exactly two tracks. The helper editor opens the map_track_edit screen for a track and
 * returns its page, on which the name checks are called directly. The other tests drive the
 * screens through toolbars and views, start each recorded intent themselves and feed results back
 * with receiveResult. After a save, the tracks are reread from TrackObjTableManager, so the checks
 * see stored data.
 */
package com.melvario.yomemory.common.book.ui.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.position.ElevationFixModel;
import com.melvario.yomemory.common.book.ui.track.TrackBook;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A track's name and data editors: the name check and save, and the elevation fix of its points. */
@RunWith(RobolectricTestRunner.class)
public class GpsInfoEditPagesTest {

    /**
     * setUp assigns both fields before each test, so each test starts from a newly built book.
     */
    private BookAccessor book;

    private List<GpsItem.NewRoute> tracks;

    @Before
    public void setUp() throws Exception {
        // four hours apart: two tracks, "2016-05-26 01-01" and "2016-05-26 10-10"
        book = TrackBook.create(TrackBook.point(30.25, 120.15, 10, "01:00"),
                TrackBook.point(30.26, 120.15, 60, "01:10"), TrackBook.point(30.27, 120.15, 20, "01:20"),
                TrackBook.point(30.28, 120.15, 20, "10:00"), TrackBook.point(30.29, 120.15, 20, "10:10"));
        // The first three points form the first track, with altitudes 10, 60 and 20. The last two
        // form the second track.
        tracks = book.getBookConfig().getTable(TrackObjTableManager.class).listAll();
        assertEquals(2, tracks.size());
    }

    /**
     * Returns the page of the map_track_edit screen opened on the track's object id.
     */
    private GpsObjBasicInfoEditPage<?, ?, ?> editor(GpsItem.NewRoute track) {
        return TagPhotoBook.page(TagPhotoBook.open("map_track_edit", "id", String.valueOf(track.getObject().getId())));
    }

    @Test
    public void nameEditRefusesAnotherTracksNameAndSavesANewOne() {
        final GpsObjBasicInfoEditPage<?, ?, ?> page = editor(tracks.get(0));
        final String own = tracks.get(0).getName();
        // The check returns null for a free name or the track's own name, and 该值已存在 for another
        // track's name.
        assertNull(page.checkDuplicateTag(own));
        assertEquals("该值已存在", page.checkDuplicateTag(tracks.get(1).getName()));
        assertNull(page.checkDuplicateTag("西湖"));

        // A null result accepts the name. After idling, the first stored track reads 西湖, and the
        // second track's editor now refuses that name.
        assertNull(page.getAddressEditor().validateBeginName("西湖"));
        TagPhotoBook.idle();
        final GpsItem.NewRoute saved = book.getBookConfig().getTable(TrackObjTableManager.class).listAll().get(0);
        assertEquals("西湖", saved.getName());
        assertEquals("该值已存在", editor(tracks.get(1)).checkDuplicateTag("西湖"));
    }

    @Test
    public void elevationFixOpensWithTheTracksPoints() {
        final FragmentActivity screen = TagPhotoBook.open("map_track_edit", "id",
                String.valueOf(tracks.get(0).getObject().getId()));
        ((Toolbar) screen.findViewById(R.id.activity_toolbar)).getMenu().performIdentifierAction(R.id.menu_ele_fix, 0);
        final Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals("/ele_fix", next.getData().getPath());

        final FragmentActivity fix = TagPhotoBook.start(next);
        final ElevationFixModel model = (ElevationFixModel) ((FragmentController<?, ?>) TagPhotoBook.page(fix)).getModel();
        assertEquals(Model.LoadState.NORMAL, model.getStatus());
        // The model must finish loading in NORMAL state with the first track's three altitudes, in
        // point order.
        assertArrayEquals(new double[]{10, 60, 20}, model.getFixData(), 1e-6);

        // the curve editor needs three points of its own before it can compute. Robolectric's
        // Picture records only at a size, which a device's curve view has had before it is edited
        final View curve = fix.findViewById(R.id.ele_fix_curve);
        // Showing the curve, idling so layout runs, then hiding it again gives the curve view the
        // size that the comment above needs.
        curve.setVisibility(View.VISIBLE);
        TagPhotoBook.idle();
        curve.setVisibility(View.GONE);
        final Toolbar toolbar = (Toolbar) fix.findViewById(R.id.activity_toolbar);
        // Entering edit mode adds the calculate item. With too few points of its own, calculate
        // shows the 点数太少，无法修正 toast and leaves the altitudes unchanged.
        toolbar.getMenu().performIdentifierAction(R.id.menu_edit, 0);
        TagPhotoBook.idle();
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_calculate));
        toolbar.getMenu().performIdentifierAction(R.id.menu_calculate, 0);
        TagPhotoBook.idle();
        assertEquals("点数太少，无法修正", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new double[]{10, 60, 20}, model.getFixData(), 1e-6);
    }

    @Test
    public void beginPointEditStoresTheNewAltitude() {
        final FragmentActivity editor = TagPhotoBook.open("map_track_edit", "id",
                String.valueOf(tracks.get(0).getObject().getId()));
        // The lat/lng box starts the position editor for the track's begin point.
        editor.findViewById(R.id.address_lat_lng_box).performClick();
        final Intent edit = shadowOf(editor).getNextStartedActivity();
        assertEquals("/position_edit", edit.getData().getPath());

        // the position editor: edit mode, altitude 123, done
        final FragmentActivity position = TagPhotoBook.start(edit);
        // Enters edit mode, opens the altitude dialog found under its TextInputDialog tag, types
        // 123 and confirms it, then presses done.
        position.findViewById(R.id.location_editor_begin_edit_box).performClick();
        TagPhotoBook.idle();
        position.findViewById(R.id.location_attribute_altitude).performClick();
        TagPhotoBook.idle();
        final AlertDialog dialog = (AlertDialog) ((DialogFragment) TagPhotoBook.page(position)
                .getFragmentManager().findFragmentByTag("TextInputDialog")).getDialog();
        ((TextInputLayout) dialog.findViewById(R.id.text_input_layout)).getEditText().setText("123");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TagPhotoBook.idle();
        ((Toolbar) position.findViewById(R.id.activity_toolbar)).getMenu().performIdentifierAction(R.id.menu_done, 0);
        // The code and intent passed back are whatever the position screen holds after done.
        shadowOf(editor).receiveResult(edit, shadowOf(position).getResultCode(), shadowOf(position).getResultIntent());
        TagPhotoBook.idle();

        final GpsItem.NewRoute saved = book.getBookConfig().getTable(TrackObjTableManager.class).listAll().get(0);
        // Only the altitude changes: the latitude stays at the first point's 30.25.
        assertEquals(123, saved.getBeginLocation().getAltitude(), 1e-6);
        assertEquals(30.25, saved.getBeginLocation().getLatitude(), 1e-6);
    }
}
