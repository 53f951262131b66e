package com.melvario.yomemory.common.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.LabPage;
import com.melvario.yomemory.common.app.SharedScreens;
import com.melvario.yomemory.common.app.StartApp;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.exception.BookErrorException;
import com.melvario.yomemory.common.book.service.BookInstallService;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.ui.BookScreens;
import com.melvario.yomemory.common.book.ui.TagPhotoBook;
import com.melvario.yomemory.common.book.ui.filter.PickPageHolder;
import com.melvario.yomemory.common.service.DownloadService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The jobs that use the book server, run against its stand-in (stubs/bookserver) started on the
 * test data bookserver/: the book packages 201.ymb (西湖游记：杭州三日) and 202.ymb (丽江古城) with
 * their covers, the app config (lab switches on) and the tag filter.
 */
@RunWith(RobolectricTestRunner.class)
public class BookServerJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StartApp.startBookServer();
    }

    @AfterClass
    public static void stopServer() {
        StartApp.stopBookServer();
    }

    @After
    public void deleteBooks() {
        BookFixtures.deleteBooks();
    }

    @Test
    public void downloadPageListsTheServersBooks() throws Exception {
        final List<String> texts = BookScreens.awaitText(SharedScreens.launch("yomemory://ui/book_download"), "丽江古城");
        assertTrue(texts.toString(), texts.contains("西湖游记：杭州三日") && texts.contains("丽江古城"));
    }

    /** Each row of the download list gives its cover view a URI that leads to that book's cover. */
    @Test
    public void downloadPageShowsEachBooksCover() throws Exception {
        final Activity page = SharedScreens.launch("yomemory://ui/book_download");
        BookScreens.awaitText(page, "丽江古城");
        final String[][] rows = {{"西湖游记：杭州三日", "201.png"}, {"丽江古城", "202.png"}};
        for (String[] row : rows) {
            View item = BookScreens.find(page.getWindow().getDecorView(), row[0]);
            while (item.findViewById(R.id.book_download_item_front_cover) == null) {
                item = (View) item.getParent();
            }
            final Uri cover = ((SimpleDraweeView) item.findViewById(R.id.book_download_item_front_cover))
                    .getController().getUri();
            try (InputStream in = new URL(cover.toString()).openStream()) {
                assertArrayEquals(row[0], Files.readAllBytes(new File(StartApp.class.getResource(
                        "/bookserver/" + row[1]).toURI()).toPath()), in.readAllBytes());
            }
        }
    }

    /**
     * The download runs DownloadService, the system's download manager (played here) fetches the
     * package from the server, and the book shelf hands it to BookInstallService, which refuses
     * it for want of the publisher's key.
     */
    @Test
    public void downloadedBookIsRefusedForWantOfTheKey() throws Exception {
        final Activity page = SharedScreens.openPage("book_download", null);
        BookScreens.awaitText(page, "丽江古城");
        // the services started so far (the welcome screen's DownloadService, with nothing to do) are done
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            continue;
        }
        // Robolectric's download manager numbers its first download 0, which the app takes for
        // "not queued"; a device's numbers start at 1
        final DownloadManager manager = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/")));
        BookScreens.find(page.getWindow().getDecorView(), page.getString(R.string.book_download)).performClick();

        runService(awaitService(DownloadService.class));
        final ShadowDownloadManager downloads = shadowOf(manager);
        final DownloadManager.Request request = awaitRequest(downloads);
        final File file = new File(shadowOf(request).getDestination().getPath());
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath());
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertArrayEquals(Files.readAllBytes(new File(StartApp.class.getResource("/bookserver/201.ymb").toURI()).toPath()),
                Files.readAllBytes(file.toPath()));

        final Intent install = awaitService(BookInstallService.class);
        assertEquals(file.getAbsolutePath(), install.getStringExtra("path"));
        runService(install);
        final String noKey = page.getString(R.string.book_install_verify_error_no_key);
        boolean refused = false;
        for (int i = 0; i < 100 && !refused; i++) {
            Thread.sleep(50);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BookInstall")) {
                refused |= item.throwable instanceof BookErrorException && item.throwable.getMessage().contains(noKey);
            }
        }
        assertTrue(refused);
        try {
            BookFactory.getDefaultFactory().getStorage().getBook(201);
            throw new AssertionError("book 201 opened");
        } catch (BookErrorException expected) {
        }
    }

    @Test
    public void remotePageShowsAListedBook() throws Exception {
        final List<String> texts = BookScreens.texts(openRemoteBook(202));
        assertTrue(texts.toString(), texts.contains("丽江古城") && texts.contains("游客乙") && texts.contains("四方街与玉龙雪山"));
    }

    /** book_remote's 封面 tab shows the cover that the server gives the book. */
    @Test
    public void remotePageShowsTheBooksCover() throws Exception {
        final FragmentActivity screen = openRemoteBook(202);
        final Bitmap expected = BitmapFactory.decodeStream(StartApp.class.getResourceAsStream("/bookserver/202.png"));
        assertEquals(expected.getPixel(0, 0), BookScreens.coverTabImage(screen).getPixel(0, 0));
    }

    @Test
    public void unknownBookEndsInTheErrorState() throws Exception {
        final FragmentActivity screen = openRemoteBook(999);
        assertEquals(Model.LoadState.LOAD_FAILED_NET, ((FragmentController) TagPhotoBook.page(screen)).getModel().getStatus());
        assertTrue(BookScreens.texts(screen).contains(screen.getString(R.string.tip_retry)));
    }

    /** The tag map and the photo map load the server's tag filter: their filter panel shows the tag pager. */
    @Test
    public void mapsShowTheServersTagFilter() throws Exception {
        TagPhotoBook.create();
        for (String map : new String[]{"tag_map", "photo_map"}) {
            final FragmentActivity screen = (FragmentActivity) SharedScreens.launch("yomemory://ui/" + map);
            assertEquals(map, Model.LoadState.NORMAL, ((PickPageHolder) TagPhotoBook.page(screen)).getPage().state.getStatus());
            assertNotNull(map, BookScreens.find(screen.findViewById(R.id.map_common_layer_pick_box), screen.getString(R.string.map_filter_all_tag)));
        }
    }

    /** The app config loaded at start turns lab features on: a long press on the settings title opens the lab. */
    @Test
    public void appConfigOpensTheLab() throws Exception {
        final Activity settings = SharedScreens.launch("yomemory://ui/config");
        assertTrue(settings.findViewById(R.id.app_config_title).performLongClick());
        assertEquals(LabPage.class.getName(), shadowOf(settings).getNextStartedActivity().getStringExtra("page"));
    }

    private static FragmentActivity openRemoteBook(long gid) throws Exception {
        final FragmentActivity main = (FragmentActivity) SharedScreens.launch(null);
        BookNavigator.openRemoteBook(null, main, gid, 0);
        return (FragmentActivity) SharedScreens.next(main);
    }

    /** Starts a service as the system does on the app's startService. */
    private static void runService(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked") final Class<? extends Service> type =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits for the app to start a service of the type, as the main thread's work goes on. */
    private static Intent awaitService(Class<? extends Service> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            } else if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getName() + " not started");
    }

    /** Waits for the download of a book package to reach the download manager. */
    private static DownloadManager.Request awaitRequest(ShadowDownloadManager downloads) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (long id = 0; id <= downloads.getRequestCount(); id++) {
                final DownloadManager.Request request = downloads.getRequest(id);
                if (request != null && String.valueOf(shadowOf(request).getDestination()).endsWith(".ymb")) {
                    return request;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no book download");
    }
}
