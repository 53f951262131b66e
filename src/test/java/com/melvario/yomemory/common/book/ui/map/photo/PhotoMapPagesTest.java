package com.melvario.yomemory.common.book.ui.map.photo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The book's photo map. */
@RunWith(RobolectricTestRunner.class)
public class PhotoMapPagesTest {

    @Test
    public void photoMapOfANewBookShowsItsMap() throws Exception {
        BookFixtures.createLocalBook();
        BookInstallManager.getInstance().refresh(RuntimeEnvironment.getApplication(), true);
        // a new book, with no photo and no relation yet
        final FragmentActivity screen = TagPhotoBook.open("photo_map_in_book");
        assertTrue(TagPhotoBook.page(screen) instanceof SingleBookPhotoMapPage);
        final List<String> texts = BookScreens.awaitText(screen, "+");
        assertTrue(texts.toString(), texts.contains("+"));
        assertFalse(texts.toString(), texts.contains("读取出错"));
    }
}
