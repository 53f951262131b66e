package com.melvario.yomemory.common.book.ui.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.photo.album.PhotoAlbumEditorPage;


import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.mvc.Model;
import org.robolectric.RobolectricTestRunner;

/** The photo screens of a book: import, album, viewer, editor and pick. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPagesTest {

    private BookAccessor book;

    @Before
    public void setUp() {
        book = TagPhotoBook.create();
    }

    /** A picture is stored once, with its size. */
    @Test
    public void importStoresAPictureOnce() throws Exception {
        final File picture = TagPhotoBook.picture("a.jpg", 40, 30);
        final PhotoBookItem photo = PhotoImporter.importFile(book, picture);
        assertEquals(40, photo.getWidth());
        assertEquals(30, photo.getHeight());
        assertEquals(photo.getId(), PhotoImporter.importFile(book, picture).getId());
        assertEquals(1, book.getBookConfig().getTable(PhotoTableManager.class).listAll().size());
    }

    /** The album of a new book loads (its query joins the relation table). */
    @Test
    public void albumOfANewBookLoads() {
        final FragmentActivity page = TagPhotoBook.open("photo_album_edit");
        final PhotoAlbumEditorPage album = TagPhotoBook.page(page);
        assertEquals(Model.LoadState.NORMAL, album.getModel().getStatus());
        assertTrue(TagPhotoBook.texts(page).contains("全部照片"));
    }

    /** A stored photo opens in the viewer and in the editor, which names its file; a missing one shows the read error. */
    @Test
    public void photoOpensInViewerAndEditor() throws Exception {
        final PhotoBookItem photo = PhotoImporter.importFile(book, TagPhotoBook.picture("a.jpg", 40, 30));
        final String id = String.valueOf(photo.getId());

        final FragmentActivity viewer = TagPhotoBook.open("photo", "photo", id);
        assertFalse(viewer.isFinishing());
        assertTrue(TagPhotoBook.texts(viewer).containsAll(java.util.Arrays.asList("照片详情", "基本信息", "位置")));

        final FragmentActivity editor = TagPhotoBook.open("photo_edit", "photo", id);
        assertFalse(editor.isFinishing());
        assertTrue(TagPhotoBook.texts(editor).contains("编辑照片 a.jpg"));
        assertTrue(TagPhotoBook.texts(TagPhotoBook.open("photo_edit", "photo", "99")).contains("读取出错"));
    }

    @Test
    public void pickOpens() {
        final FragmentActivity page = TagPhotoBook.open("photo_pick");
        assertFalse(page.isFinishing());
        assertTrue(TagPhotoBook.texts(page).contains("选择照片"));
    }
}
