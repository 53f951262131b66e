/*
 * Runs BookInstallService under Robolectric and reads its outcome in three places: the
 * InstallResultEvent posted on the EventBus under the tag BookInstall, the log entries under that
 * tag, and the book storage or BookInstallManager afterwards. awaitResult registers a subscriber,
 * starts the service and pumps the main looper until the event arrives. A third test calls the
 * format descriptor's verifyBook directly: the fixture local book passes, and a saved copy given
 * gid 5 fails with the no-key message.
 */
package com.melvario.yomemory.common.book.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.exception.BookErrorException;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A downloaded book is installed by BookInstallService. Its digest file must be verified with the
 * publisher's key, which the app does not hold: installing reports the "no key" error, and the
 * book cannot be opened.
 */
@RunWith(RobolectricTestRunner.class)
public class BookInstallTest {

    @After
    public void deleteBooks() {
        BookFixtures.deleteBooks();
    }


    /**
     * The gid that the package's book.json declares, the sequence the result event must report,
     * and the id the storage is then asked for.
     */
    private static final long DOWNLOADED = 5L;

    @Test
    public void downloadedBookReportsNoKeyAndStaysClosed() throws Exception {
        final File zip = new File(YomApp.getInstance().getCacheDir(), "book5.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The package holds book.json with the book's gid, author, format version, titles and
            // edit version, an empty book.digest, and a fixed book.sign entry.
            put(out, "book.json", "{\"gid\":" + DOWNLOADED + ",\"author\":1,\"formatVersion\":4,"
                    + "\"title\":\"下载的书\",\"subTitle\":\"\",\"editVersion\":{\"sn\":1,\"code\":\"1.0\",\"time\":0}}");
            put(out, "book.digest", "{}");
            put(out, "book.sign", "c2lnbg==");
        }
        final Intent intent = new Intent(YomApp.getInstance(), BookInstallService.class)
                .putExtra("path", zip.getAbsolutePath());
        // The event reports the package's book, so book.json was read even though verification
        // then fails.
        assertEquals(DOWNLOADED, awaitResult(intent).getBook().getSequence());

        final String noKey = YomApp.getInstance().getString(R.string.book_install_verify_error_no_key);
        boolean reported = false;
        // Any one log entry whose throwable is a BookErrorException carrying the localized no-key
        // text is enough, hence the |=.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BookInstall")) {
            reported |= item.throwable instanceof BookErrorException
                    && item.throwable.getMessage().contains(noKey);
        }
        assertTrue(reported);
        try {
            // The book must not open; fail() is reached only if getBook returns instead of
            // throwing BookErrorException.
            BookFactory.getDefaultFactory().getStorage().getBook(DOWNLOADED);
            fail();
        } catch (BookErrorException expected) {
        }
    }

    @Test
    public void aDamagedPackageReportsItsFailureAndCanBeTriedAgain() throws Exception {
        final File damaged = new File(YomApp.getInstance().getCacheDir(), "damaged.ymb");
        try (FileOutputStream out = new FileOutputStream(damaged)) {
            // These bytes are not a zip archive, so installing fails; the service still posts a
            // result event, and the manager records FAILED for that path.
            out.write("not a book".getBytes("UTF-8"));
        }
        final String path = damaged.getAbsolutePath();
        assertNotNull(awaitResult(new Intent(YomApp.getInstance(), BookInstallService.class).putExtra("path", path)));
        assertEquals(BookInstallManager.InstallStatus.FAILED, BookInstallManager.getInstance().getInstallStatus(path));
    }

    @Test
    public void onlyLocalBooksSkipTheCheck() {
        final EncryptedBook local = BookFixtures.createLocalBook().getBook();
        // For the fixture local book, verifyBook returns without throwing.
        BookFactory.getDefaultFactory().getFormatDescriptor().verifyBook(local, null);
        // The copy is saved with a gid set before verifying, and that is the only difference from
        // the local book that passes above.
        final EncryptedBook downloaded = local.copyAsEncryptedBook();
        downloaded.setGid(DOWNLOADED);
        BookFactory.Store.saveBook(downloaded);
        try {
            BookFactory.getDefaultFactory().getFormatDescriptor().verifyBook(downloaded, null);
            fail();
        } catch (BookErrorException e) {
            assertTrue(e.getMessage().contains(
                    YomApp.getInstance().getString(R.string.book_install_verify_error_no_key)));
        }
    }

    private static void put(ZipOutputStream out, String name, String text) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes("UTF-8"));
        out.closeEntry();
    }

    /** Waits for the service's result event, as the book list page receives it. */
    private static ServiceEvent.InstallResultEvent awaitResult(Intent intent) throws InterruptedException {
        // The subscriber counts down the latch once and stores the event in a one-slot array,
        // because the anonymous class can only capture effectively final locals.
        final CountDownLatch done = new CountDownLatch(1);
        final ServiceEvent.InstallResultEvent[] result = new ServiceEvent.InstallResultEvent[1];
        final Object listener = new Object() {
            // The subscriber's tag must match the tag the service posts under, or this method is
            // never called.
            @Subscriber(tag = "BookInstall", mode = ThreadMode.POST)
            public void onResult(ServiceEvent.InstallResultEvent event) {
                result[0] = event;
                done.countDown();
            }
        };
        EventBus.getDefault().register(listener);
        // Starts the service with flags 0 and start id 1.
        Robolectric.buildService(BookInstallService.class, intent).create().startCommand(0, 1);
        // the install's last step hands work to the main thread
        for (int i = 0; i < 200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper();
        }
        // Unregistering keeps this listener from receiving events posted by later tests.
        EventBus.getDefault().unregister(listener);
        return result[0];
    }
}
