/*
 * Robolectric tests of three services. TrackFileParseService imports a GPX file into a book's
 * routes, PhotoFileScanService imports images into the photo table, and DownloadService hands a
 * stored book download to the system DownloadManager. Input files go into fresh folders under the
 * app's cache dir, and the intents carry the book id and the folder in the extras book and path.
 * onHandleIntent is called directly on the test thread, so the import is done when it returns. The
 * download test instead polls the stored record for an id.
 */
package com.melvario.yomemory.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.book.storage.DownloadHelper;
import com.melvario.yomemory.common.database.Author;
import com.melvario.yomemory.common.task.factory.TaskFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.cache.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

/** The services the app starts: track import from GPX files, photo scan, and book downloads. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    /**
     * The folder is deleted and made again, so files left from an earlier run are not imported.
     */
    private static File folder(String name) {
        final File dir = new File(YomApp.getInstance().getCacheDir(), name);
        FileUtils.deleteRecursive(dir);
        dir.mkdirs();
        return dir;
    }

    /**
     * Builds one trkpt with a fixed elevation of 10 and the given UTC time.
     */
    private static String point(double lat, double lon, String time) {
        return "<trkpt lat=\"" + lat + "\" lon=\"" + lon + "\"><ele>10</ele><time>" + time + "</time></trkpt>";
    }

    @Test
    public void gpxFileIsSplitIntoRoutesAfterFourHours() throws Exception {
        final BookAccessor book = BookFixtures.createLocalBook();
        final File dir = folder("gpx");
        try (FileWriter w = new FileWriter(new File(dir, "a.gpx"))) {
            // The points are at 01:00, 01:10, 06:10 and 06:20. The five-hour gap after the second
            // point is over four hours, so the file gives two routes of two points each.
            w.write("<?xml version=\"1.0\"?><gpx><trk><name>西湖</name><desc>环湖</desc><trkseg>"
                    + point(30.25, 120.15, "2016-05-26T01:00:00Z") + point(30.26, 120.15, "2016-05-26T01:10:00Z")
                    + point(30.30, 120.15, "2016-05-26T06:10:00Z") + point(30.31, 120.15, "2016-05-26T06:20:00Z")
                    + "</trkseg></trk></gpx>");
        }
        final Intent intent = new Intent(YomApp.getInstance(), TrackFileParseService.class)
                .putExtra("book", BookFixtures.LOCAL_BOOK).putExtra("path", dir.getAbsolutePath());
        // Calling onHandleIntent directly runs the parse on the test thread instead of on the
        // IntentService worker.
        Robolectric.buildIntentService(TrackFileParseService.class, intent).create().get().onHandleIntent(intent);

        // The routes are read back in order, so index 0 is the 01:00 pair and index 1 the 06:10
        // pair.
        final List<GpsItem.NewRoute> routes = book.getBookConfig().getTable(TrackObjTableManager.class).listAll();
        assertEquals(2, routes.size());
        // the track's name goes to its route still open when the track closed: the second one
        assertEquals("西湖", routes.get(1).getName());
        assertEquals("环湖", routes.get(1).getDesc());
        // 0.01 degree of latitude is 1.11 km; the file's first point adds nothing
        assertTrue(routes.get(0).getDesc(), routes.get(0).getDesc().endsWith("距离1.11公里，总距离1.11公里"));
    }

    @Test
    public void photoScanImportsEachImageOnce() throws Exception {
        final BookAccessor book = BookFixtures.createLocalBook();
        final File dir = folder("photos");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.png"))) {
            // An 8 by 6 PNG, so the stored width of 8 can be told apart from the height.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final Intent intent = new Intent(YomApp.getInstance(), PhotoFileScanService.class)
                .putExtra("book", BookFixtures.LOCAL_BOOK).putExtra("path", dir.getAbsolutePath());
        final PhotoFileScanService service =
                Robolectric.buildIntentService(PhotoFileScanService.class, intent).create().get();
        final PhotoTableManager photos = book.getBookConfig().getTable(PhotoTableManager.class);
        // Counted first because the fixture book may already hold photos.
        final int before = photos.listAll().size();
        // Scanning the same folder twice must add only one row, so the second pass skips an image
        // already stored under its absolute path.
        service.onHandleIntent(intent);
        service.onHandleIntent(intent);
        assertEquals(before + 1, photos.listAll().size());
        // Photos are keyed by the file's absolute path.
        assertEquals(8, photos.findByKey(new File(dir, "a.png").getAbsolutePath()).getWidth());
    }

    @Test
    public void bookDownloadIsHandedToTheDownloadManager() throws Exception {
        final Book book = new Book(4, "远方", "", new Author(BookFixtures.AUTHOR, "作者"));
        book.setGid(7);
        final PageInfo file = new Gson().fromJson("{\"url\":\"http://localhost/7.book\",\"title\":\"远方\"}",
                PageInfo.class);
        final DownloadItem<Book> item = new TaskFactory.BookOnlyTaskFactory(book).createTask(YomApp.getInstance(), file);
        // The record goes where DownloadHelper looks for this book's download, as the task item in
        // JSON. Its parent folder is made first so the write has somewhere to go.
        final String record = DownloadHelper.getDownloadPath(book);
        new File(record).getParentFile().mkdirs();
        FileUtils.TextFile.writeText(record, new Gson().toJson(item), FileUtils.WriteMode.OVERWRITE);

        final Intent intent = new Intent(YomApp.getInstance(), DownloadService.class)
                .putExtra("path", ObjectType.BOOK.getCode());
        final ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // The record is reloaded rather than read once: up to 100 times, 50 ms apart, about 5 s in
        // all, until its download id is no longer 0.
        DownloadItem<Book> stored = DownloadHelper.loadBookDownload(book);
        for (int i = 0; i < 100 && stored.getDownloadId() == 0; i++) {
            Thread.sleep(50);
            stored = DownloadHelper.loadBookDownload(book);
        }
        final ShadowDownloadManager manager = shadowOf((DownloadManager) YomApp.getInstance()
                .getSystemService(Context.DOWNLOAD_SERVICE));
        // The request is found in the shadowed DownloadManager by the id the service stored in the
        // record.
        final DownloadManager.Request request = manager.getRequest(stored.getDownloadId());
        assertEquals("http://localhost/7.book", shadowOf(request).getUri().toString());
        // Both sides are compared as URI paths, so the destination must be the file at the book's
        // path.
        assertEquals(new File(DownloadHelper.getBookPath(book)).toURI().getPath(),
                shadowOf(request).getDestination().getPath());
        // Destroys the service and deletes the record so that no pending book download is left for
        // later tests.
        service.destroy();
        FileUtils.deleteSafely(new File(record));
    }
}
