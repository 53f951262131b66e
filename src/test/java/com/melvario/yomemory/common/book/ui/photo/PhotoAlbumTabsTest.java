/*
 * Checks that the album editor sorts photos brought in by PhotoFileScanService into its four tabs.
 * Two pictures are written, a 64 by 48 one with a position and a 40 by 30 one without. The scan
 * service then runs synchronously on the folder, and the album's tabs are read as visible text.
 * Each photo is recognised in a tab by its "W X H" size text. The ShadowFileImageDecoder in
 * @Config lets the pages decode photo files.
 */
package com.melvario.yomemory.common.book.ui.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.StartApp;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.service.PhotoFileScanService;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The album's tabs, on two photos of a folder that the photo scan brought in, one with its position. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class PhotoAlbumTabsTest {

    @Test
    public void eachTabListsItsPhotos() throws Exception {
        TagPhotoBook.create();
        final File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album");
        // The scan gets this folder's absolute path; mkdirs creates it if absent and simply
        // returns false when it already exists.
        folder.mkdirs();
        TagPhotoBook.picture("album/lake.jpg", 64, 48, 30.24, 120.15);
        TagPhotoBook.picture("album/room.jpg", 40, 30);
        final Intent scan = new Intent(YomApp.getInstance(), PhotoFileScanService.class)
                .putExtra("book", BookFixtures.LOCAL_BOOK).putExtra("path", folder.getAbsolutePath());
        // Robolectric's handleIntent runs the service's work on the test thread, so both photos
        // are stored before the album opens.
        Robolectric.buildIntentService(PhotoFileScanService.class, scan).create().handleIntent();

        final FragmentActivity album = TagPhotoBook.open("photo_album_edit");
        final List<String> normal = tab(album, "正常");
        // The "正常" tab holds only the positioned 64 by 48 photo, while "无位置" below holds only the
        // 40 by 30 one.
        assertTrue(normal.toString(), normal.contains("64 X 48") && !normal.contains("40 X 30"));
        final List<String> noLocation = tab(album, "无位置");
        assertTrue(noLocation.toString(), noLocation.contains("40 X 30") && !noLocation.contains("64 X 48"));
        // Neither picture is listed in "无时间"; the list must be exactly empty.
        assertEquals(Collections.emptyList(), tab(album, "无时间"));
        // Both photos are listed as unused, since nothing in the book refers to them yet.
        assertTrue(tab(album, "未使用").containsAll(Arrays.asList("64 X 48", "40 X 30")));
    }

    /**
     * Picks the tab titled title in the gallery tab box, then returns the texts visible on its
     * pager page.
     */
    private static List<String> tab(FragmentActivity album, String title) {
        return StartApp.visibleTexts(TagPhotoBook.tab(album, R.id.gallery_tab_box, R.id.gallery_tab_pagers, title));
    }
}
