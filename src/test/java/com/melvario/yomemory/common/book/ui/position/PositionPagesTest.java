package com.melvario.yomemory.common.book.ui.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

import com.google.gson.Gson;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.SharedScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.map.address.AddressEditPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.location.Position3D;
import org.melvario.mvc.Model;
import org.robolectric.RobolectricTestRunner;

/** The map point viewer and editor, reached by their links, and the position a link carries. */
@RunWith(RobolectricTestRunner.class)
public class PositionPagesTest {

    private static final String TARGET = "yomemory://object/photo?id=3";

    private static String link(String action) {
        return "yomemory://ui/" + action + "?target=" + Uri.encode(TARGET) + "&lat=30.5&lon=114.25&alt=12";
    }

    @Test
    public void mapPointLinkShowsItsPosition() throws Exception {
        final FragmentActivity screen = (FragmentActivity) SharedScreens.launch(link("map_point"));
        TagPhotoBook.idle();
        final PositionViewerPage<?, ?> page = TagPhotoBook.page(screen);
        // The viewer's controller model is a PositionPage built from the link.
        final PositionPage model = (PositionPage) page.getControllerModel();
        assertEquals(TARGET, model.getTargetUrl());
        assertEquals(30.5, model.getOwner().getLatitude(), 1e-9);
        assertEquals(114.25, model.getOwner().getLongitude(), 1e-9);
        assertEquals(12, model.getOwner().getAltitude(), 1e-9);
        assertEquals(Model.LoadState.NORMAL, model.getStatus());
        // The link carries no address, so the page shows "无地址".
        assertTrue(SharedScreens.texts(screen).contains("无地址"));
    }

    @Test
    public void linkParametersGiveThePositionOrAnInvalidPage() {
        final Position3D json = new Position3D(1.5, 2.5, 3.0, "西湖", null);
        // A "position" parameter holding Gson JSON wins over the link's numbers: latitude comes
        // out 1.5, not 30.5, and the address comes from the JSON.
        final PositionPage fromJson = new PositionPage(Uri.parse(link("map_point") + "&position="
                + Uri.encode(new Gson().toJson(json))));
        assertEquals(1.5, fromJson.getOwner().getLatitude(), 1e-9);
        assertEquals("西湖", fromJson.getOwner().getAddress());
        // Without alt the altitude is 0, and the page still needs loading.
        final PositionPage noAltitude = new PositionPage(Uri.parse("yomemory://ui/map_point?target=t&lat=1&lon=2"));
        assertEquals(0, noAltitude.getOwner().getAltitude(), 1e-9);
        assertEquals(Model.LoadState.NEED_LOAD, noAltitude.getStatus());

        // Without a target the page is INVALID and has no target url.
        final PositionPage noTarget = new PositionPage(Uri.parse("yomemory://ui/map_point?lat=1&lon=2"));
        assertEquals(Model.LoadState.INVALID, noTarget.getStatus());
        assertNull(noTarget.getTargetUrl());
        // An unparsable latitude such as "x" makes the page INVALID and leaves its position empty.
        final PositionPage badNumber = new PositionPage(Uri.parse("yomemory://ui/map_point?target=t&lat=x&lon=2"));
        assertEquals(Model.LoadState.INVALID, badNumber.getStatus());
        assertTrue(Position3D.isEmpty(badNumber.getOwner()));
    }

    @Test
    public void editorEntersEditModeAndReturnsThePosition() throws Exception {
        final FragmentActivity screen = (FragmentActivity) SharedScreens.launch(link("position_edit"));
        TagPhotoBook.idle();
        final PositionEditorPage<?, ?> page = TagPhotoBook.page(screen);
        final Toolbar toolbar = (Toolbar) screen.findViewById(R.id.activity_toolbar);
        // Before edit mode the toolbar has no done item.
        assertNull(toolbar.getMenu().findItem(R.id.menu_done));

        screen.findViewById(R.id.location_editor_begin_edit_box).performClick();
        TagPhotoBook.idle();
        assertTrue(((PositionModel) page.getControllerModel()).isEditMode());
        // updateMenu is called after edit mode starts to rebuild the toolbar; only then does done
        // appear.
        page.updateMenu();
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_done));
        // Done sets RESULT_OK and puts the position as Gson JSON under "new_value".
        toolbar.getMenu().performIdentifierAction(R.id.menu_done, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        final Position3D result = new Gson().fromJson(
                shadowOf(screen).getResultIntent().getStringExtra("new_value"), Position3D.class);
        assertEquals(30.5, result.getLatitude(), 1e-9);
        assertEquals(12, result.getAltitude(), 1e-9);
    }

    @Test
    public void addressFieldOpensTheAddressEditorWithThePosition() throws Exception {
        final FragmentActivity screen = (FragmentActivity) SharedScreens.launch(link("position_edit"));
        TagPhotoBook.idle();
        // Tapping the address field starts an ACTION_EDIT intent whose data link has the path
        // "/address_edit" and the target and position as query parameters.
        screen.findViewById(R.id.location_attribute_address_edit).performClick();
        final Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, next.getAction());
        assertEquals("/address_edit", next.getData().getPath());
        assertEquals(TARGET, next.getData().getQueryParameter("target"));
        assertEquals(114.25, new Gson().fromJson(next.getData().getQueryParameter("position"),
                Position3D.class).getLongitude(), 1e-9);

        // the app routes the link to the address editor
        final FragmentActivity editor = (FragmentActivity) SharedScreens.launch(next.getDataString());
        assertNotNull(TagPhotoBook.page(editor));
        assertTrue(TagPhotoBook.page(editor) instanceof AddressEditPage);
    }
}
