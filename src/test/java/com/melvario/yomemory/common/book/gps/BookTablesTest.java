/*
 * Exercises a local fixture book's table managers, each obtained through getBookConfig().getTable.
 * The track table is filled with three points and asked for a track over a time window. A
 * generated PNG is imported twice as a photo. A CSS file item is inserted and then looked up by
 * source path and by id. Each test creates its own book, and the @After hook deletes it.
 */
package com.melvario.yomemory.common.book.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.photo.PhotoImporter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A book's GPS points, photos and files are stored in its tables and read back. */
@RunWith(RobolectricTestRunner.class)
public class BookTablesTest {

    @After
    public void deleteBooks() {
        BookFixtures.deleteBooks();
    }


    @Test
    public void gpsPointsBuildATrackOfTheirPeriod() {
        final TrackDataTableManager points = BookFixtures.createLocalBook().getBookConfig()
                .getTable(TrackDataTableManager.class);
        // Point times are 1000, 61000 and 500000; the window 0 to 100000 used below covers only
        // the first two.
        points.insertPoint(1000L, 30.25, 120.15, 5, 0, 0);
        points.insertPoint(61000L, 30.26, 120.16, 8, 1400, 1400);
        points.insertPoint(500000L, 30.30, 120.20, 9, 5000, 5000);
        // With two points in the window, index 1 is the 61000 point, so its time and latitude are
        // checked.
        final TrackData track = points.buildTrack(true, 0f, 0L, 100000L);
        assertEquals(2, track.length);
        assertEquals(61000L, track.getTime(1));
        assertEquals(30.26, track.getLatitude(1), 1e-6);
        try {
            // The start time 2000 is after the end time 1000, so an IllegalArgumentException is
            // expected; fail() runs only if none is thrown.
            points.buildTrack(false, 0f, 2000L, 1000L);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void photoIsImportedOnceWithItsSize() throws Exception {
        final BookAccessor book = BookFixtures.createLocalBook();
        final File png = new File(YomApp.getInstance().getCacheDir(), "lake.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 4×3 bitmap encoded as PNG, so the import can read width 4 and height 3 from the
            // file.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final PhotoBookItem photo = PhotoImporter.importFile(book, png);
        assertEquals(4, photo.getWidth());
        assertEquals(3, photo.getHeight());
        final PhotoTableManager photos = book.getBookConfig().getTable(PhotoTableManager.class);
        // Importing the same file again must not add a row: the table still holds one photo, and
        // both imports return the same id.
        final PhotoBookItem again = PhotoImporter.importFile(book, png);
        assertEquals(1, photos.listAll().size());
        assertEquals(photo.getId(), again.getId());
        assertEquals(png.getAbsolutePath(), photos.findById(photo.getId()).getSourceFile());
    }

    @Test
    public void filesAreFoundBySourceAndById() {
        final BookAccessor book = BookFixtures.createLocalBook();
        final FileTableManager files = book.getBookConfig().getTable(FileTableManager.class);
        final FileBookItem css = new FileBookItem(book.getBook().getAuthor(), book.getBook().getSequence());
        // The path is only stored and matched as a string, so no file needs to exist there.
        css.setFileType(BookFileType.CSS, "/sdcard/book.css");
        assertTrue(files.insert(css) > 0);
        assertEquals(css.getId(), files.findBySourceFile("/sdcard/book.css").getId());
        assertSame(BookFileType.CSS, files.findById(css.getId()).getFileType());
    }
}
