/*
 * Checks the book's photo map page under Robolectric. A new local book opens on a
 * SingleBookPhotoMapPage that shows "+" and no "读取出错" text. A template book with one imported
 * photo that has a position shows exactly one marker, and the drawer's tag filter is on the node
 * whose source is YoClass.NULL. Each test builds its book through BookFixtures before opening the
 * "photo_map_in_book" screen with TagPhotoBook.
 */
package com.melvario.yomemory.common.book.ui.map.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;
import com.melvario.yomemory.common.book.ui.photo.PhotoImporter;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode.Node;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.model.YoClass;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The book's photo map. */
@RunWith(RobolectricTestRunner.class)
public class PhotoMapPagesTest {

    @Test
    public void photoMapOfANewBookShowsItsMap() throws Exception {
        BookFixtures.createLocalBook();
        // The install manager is refreshed with the application context after the book exists and
        // before the screen opens, which is the order this test keeps.
        BookInstallManager.getInstance().refresh(RuntimeEnvironment.getApplication(), true);
        // a new book, with no photo and no relation yet
        final FragmentActivity screen = TagPhotoBook.open("photo_map_in_book");
        assertTrue(TagPhotoBook.page(screen) instanceof SingleBookPhotoMapPage);
        // awaitText waits for "+" and returns the texts it saw; passing the list's toString as the
        // message prints all of them when an assertion fails.
        final List<String> texts = BookScreens.awaitText(screen, "+");
        assertTrue(texts.toString(), texts.contains("+"));
        assertFalse(texts.toString(), texts.contains("读取出错"));
    }

    /** A positioned photo with no tag is a marker under the drawer's "no tag" node, which the map opens on. */
    @Test
    public void untaggedPhotoIsAMarkerOfTheNoTagNode() throws Exception {
        final BookAccessor book = BookFixtures.createTemplateBook("cafes");
        PhotoImporter.importFile(book, TagPhotoBook.picture("lake.jpg", 64, 48, 30.24, 120.15));
        final FragmentActivity screen = TagPhotoBook.open("photo_map_in_book");
        // Markers appear only after the looper runs, so the loop idles up to 50 times and stops as
        // soon as one shows; if none comes, the count assertion below reports it.
        for (int i = 0; i < 50 && TagPhotoBook.markers(screen) == 0; i++) {
            TagPhotoBook.idle();
        }
        // The selected tag is cast to a drawer Node, and its source must be YoClass.NULL, the node
        // for photos without a tag.
        assertEquals(YoClass.NULL, ((Node) ((SingleBookPhotoMapPage) TagPhotoBook.page(screen)).getControllerModel()
                .getPickState().getTagFilter().getSelectedTag()).getSource());
        assertEquals(1, TagPhotoBook.markers(screen));
    }
}
