package com.melvario.yomemory.common.book.ui.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.media.ExifInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.photo.album.PhotoAlbumEditorPage;
import com.melvario.yomemory.common.service.PhotoFileScanService;


import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.cache.ExifAccessor;
import org.melvario.mvc.Model;
import org.robolectric.Robolectric;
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

    /** The editor's position goes into the file's EXIF with its altitude, below sea level too. */
    @Test
    public void exifKeepsTheAltitudeOfAnEditedPosition() throws Exception {
        final File picture = TagPhotoBook.picture("low.jpg", 40, 30, 31.5, 35.5);
        final ExifAccessor exif = ExifAccessor.open(picture.getAbsolutePath());
        exif.setAltitude(-12.5);
        exif.save();
        assertEquals(-12.5, ExifAccessor.open(picture.getAbsolutePath()).getAltitude(0), 0.001);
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
        assertTrue(TagPhotoBook.texts(viewer).containsAll(java.util.Arrays.asList("基本信息", "位置")));

        final FragmentActivity editor = TagPhotoBook.open("photo_edit", "photo", id);
        assertFalse(editor.isFinishing());
        assertTrue(TagPhotoBook.texts(editor).contains("编辑照片 a.jpg"));
        assertTrue(TagPhotoBook.texts(TagPhotoBook.open("photo_edit", "photo", "99")).contains("读取出错"));
    }

    /** The map shows the picked photo's position; a photo without one leaves the map without a marker. */
    @Test
    public void pickShowsOnlyThePickedPhotosPosition() throws Exception {
        final FragmentActivity page = TagPhotoBook.open("photo_pick");
        // the page opens the file picker at once
        pick(page, TagPhotoBook.picture("lake.jpg", 64, 48, 30.24, 120.15));
        assertEquals(1, TagPhotoBook.markers(page));
        page.findViewById(R.id.photo_pick_select).performClick();
        pick(page, TagPhotoBook.picture("room.jpg", 40, 30));
        assertEquals(0, TagPhotoBook.markers(page));
    }

    /** A pick page that is gone (here the screen turned) takes no part in a later pick. */
    @Test
    public void aGonePickPageIsLeftOutOfALaterPick() throws Exception {
        final FragmentActivity turned = TagPhotoBook.open("photo_pick");
        final PhotoPickPage gone = TagPhotoBook.page(turned);
        turned.recreate();
        TagPhotoBook.idle();
        pick(TagPhotoBook.open("photo_pick"), TagPhotoBook.picture("lake.jpg", 64, 48, 30.24, 120.15));
        assertNull(gone.getModel().getPickPhotoPath());
    }

    private static void pick(FragmentActivity page, File file) {
        final Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("new_value", file.getAbsolutePath()));
        TagPhotoBook.idle();
    }

    /** The album's import scans a folder; a JPEG with an EXIF time and no GPS keeps that time. */
    @Test
    public void scanKeepsTheExifTimeOfAPhotoWithoutPosition() throws Exception {
        final File room = TagPhotoBook.picture("room.jpg", 40, 30);
        final ExifInterface exif = new ExifInterface(room.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:07:01 10:30:00");
        exif.saveAttributes();
        final FragmentActivity album = TagPhotoBook.open("photo_album_edit");
        final Toolbar toolbar = (Toolbar) album.findViewById(R.id.activity_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_import, 0));
        final Intent picker = shadowOf(album).getNextStartedActivityForResult().intent;
        shadowOf(album).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("new_value", room.getParent()));
        TagPhotoBook.idle();
        // the services the app started before (the book shelf's) come first
        Intent scan = shadowOf(album).getNextStartedService();
        while (!PhotoFileScanService.class.getName().equals(scan.getComponent().getClassName())) {
            scan = shadowOf(album).getNextStartedService();
        }
        Robolectric.buildIntentService(PhotoFileScanService.class, scan).create().handleIntent();
        final PhotoBookItem photo = book.getBookConfig().getTable(PhotoTableManager.class).findByKey(room.getAbsolutePath());
        assertEquals(1782901800000L, photo.getSource().getTime());
    }

    @Test
    public void pickOpens() {
        final FragmentActivity page = TagPhotoBook.open("photo_pick");
        assertFalse(page.isFinishing());
        assertTrue(TagPhotoBook.texts(page).contains("选择照片"));
    }
}
