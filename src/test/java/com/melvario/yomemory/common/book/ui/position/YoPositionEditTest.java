package com.melvario.yomemory.common.book.ui.position;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.Text;
import com.google.gson.Gson;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.track.TrackBook;
import com.melvario.yomemory.common.util.UrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.location.Position3D;
import org.melvario.location.PositionAddon;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.robolectric.RobolectricTestRunner;

/**
 * The position editor of a café of the "cafes" book (two cafés in Hangzhou, one in Beijing, and a
 * GPS track beside them), opened with the café as its target, as yo_position's edit opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class YoPositionEditTest {

    @Test
    public void editorStartsAtTheCafeShowsWhatIsNearAndDoneReturnsThePosition() throws Exception {
        final BookAccessor book = BookFixtures.createTemplateBook("cafes");
        TrackBook.importPoints(TrackBook.point(30.25, 120.15, 10, "10:00"),
                TrackBook.point(30.255, 120.155, 12, "10:10"), TrackBook.point(30.26, 120.16, 14, "10:20"));
        final YoClass clazz = book.getRootNode().findClass("cafe");
        DynamicObject cafe = null;
        for (DynamicObject o : book.getBookConfig().getCache().queryAll("cafe")) {
            if (((PositionAddon) clazz.findAddon("Position")).parse(o).getLatitude() == 30.26) {
                cafe = o;
            }
        }
        final FragmentActivity screen = TagPhotoBook.open("yo_position_edit", "target",
                UrlUtil.buildObjectUrl(book.getBook(), cafe));
        final YoPositionEditorPage page = TagPhotoBook.page(screen);
        // the edit starts at the café
        final Position3D start = ((BookPositionPage) page.getControllerModel()).getNewPosition();
        assertEquals(30.26, start.getLatitude(), 1e-9);
        assertEquals(120.16, start.getLongitude(), 1e-9);
        // its map shows the track near it with its time labels, the two cafés there and the edited point
        final MapView map = BookScreens.find(screen.getWindow().getDecorView(), MapView.class);
        for (int i = 0; i < 50 && TagPhotoBook.overlays(map, Marker.class).size() < 3; i++) {
            TagPhotoBook.idle();
        }
        TagPhotoBook.idle();
        assertEquals(3, TagPhotoBook.overlays(map, Marker.class).size());
        assertEquals(1, TagPhotoBook.overlays(map, Polyline.class).size());
        assertEquals(3, TagPhotoBook.overlays(map, Text.class).size());

        // edit, then done: the page returns the position
        screen.findViewById(R.id.location_editor_begin_edit_box).performClick();
        TagPhotoBook.idle();
        BookScreens.find(screen.getWindow().getDecorView(), Toolbar.class).getMenu().performIdentifierAction(R.id.menu_done, 0);
        final Position3D done = new Gson().fromJson(shadowOf(screen).getResultIntent().getStringExtra("new_value"),
                Position3D.class);
        assertEquals(30.26, done.getLatitude(), 1e-9);
        assertEquals(120.16, done.getLongitude(), 1e-9);
    }
}
