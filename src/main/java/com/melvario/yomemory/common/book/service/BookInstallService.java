/*
 * Installs one book per service request on a background thread. The request carries a file or
 * directory path; doProcess reads the book from it, picks the format installer by format version,
 * and runs export (packed files only), verify, thumbnail, icon and HTML-cache steps. It then
 * deletes older books named in the new book's history. Each step reports through the callback
 * methods, which all funnel into postProgress; that writes to the shared progress field and posts
 * a ProgressEvent tagged "BookInstall". BookInstallManager keeps a status per path, so a second
 * request for a path already installing does nothing, and finishInstall records the outcome and
 * posts an InstallResultEvent.
 */
package com.melvario.yomemory.common.book.service;

import android.content.Intent;
import android.os.Debug;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.context.BookInstaller;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.context.ResultCallback;
import com.melvario.yomemory.common.book.exception.BookErrorException;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.DownloadHelper;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;
import com.melvario.yomemory.common.map.offline.OfflineMapRegistry;
import com.melvario.yomemory.common.service.ModelIntentService;
import com.melvario.yomemory.common.service.ServiceRequest;
import com.melvario.yomemory.common.addon.ObjectType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.melvario.cache.FileUtils;
import org.melvario.cache.Saver;
import org.melvario.model.Pair;
import org.melvario.model.TypeDescriptor;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;
import org.melvario.util.Progress;
import org.melvario.util.ProgressTracker;
import org.melvario.util.LogUtil;

/**
 * Work on a background thread to install a encrypted book.
 * @see BookInstallManager
 */
public class BookInstallService extends ModelIntentService implements ResultCallback,
        BookInstaller.CacheCleanListener, BookInstaller.RebuildListener, BookInstaller.FileCopyListener, Saver<EncryptedBook> {
    /**
     * Status labels for each stage are resolved once from app resources when the class loads, so
     * YomApp.getInstance() must already work at that point.
     */
    private static final String unpackingStatus;
    private static final String verifyStatus;
    private static final String thumbnailStatus;
    private static final String iconStatus;
    private static final String htmlStatus;

    static {
        unpackingStatus = YomApp.getInstance().getString(R.string.book_install_status_unpacking);
        verifyStatus = YomApp.getInstance().getString(R.string.book_install_status_verify);
        thumbnailStatus = YomApp.getInstance().getString(R.string.book_install_thumbnail);
        iconStatus = YomApp.getInstance().getString(R.string.book_install_icon);
        htmlStatus = YomApp.getInstance().getString(R.string.book_install_html);
    }

    /**
     * The worker name passed to the superclass is the same string getName() returns.
     */
    public BookInstallService() {
        super("BookInstall");
    }

    @Override
    protected ServiceRequest createModel(Intent intent) {
        return requestFromIntent(intent);
    }

    /**
     * Returns null when the intent has no "path" extra or it is empty, so no request model is
     * built for it.
     */
    @Nullable
    protected PathRequest requestFromIntent(Intent intent) {
        final String path = intent.getStringExtra("path");
        if (ObjectUtils.isEmpty(path)) return null;
        return new PathRequest(path);
    }

    @NonNull
    @Override
    public String getName() {
        return "BookInstall";
    }

    /**
     * Request model whose id is the path to install; doProcess reads it back with getId().
     */
    static class PathRequest extends ServiceRequest<Object> {
        protected PathRequest(String id) {
            super(id);
        }
    }

    /**
     * Shared tracker for the current install. It is created in doProcess before the first
     * callback, because postProgress writes to it.
     */
    private ProgressTracker<EncryptedBook, String> progress;

    @Override
    protected boolean doProcess() {
        final String path = ((PathRequest) getModel()).getId();
        final Map<String, BookInstallManager.InstallStatus> result = new HashMap<>();
        // Snapshot of installed books, taken before this install changes storage. The cleanup at
        // the end uses it to find the previous entry and the books named in the history.
        final List<Pair<String, EncryptedBook>> oldBooks = BookFactory.Store.loadBooksFromStorage();
        result.put(path, BookInstallManager.InstallStatus.FAILED);

        final BookInstallManager manager = BookInstallManager.getInstance();
        final BookInstallManager.InstallStatus status = manager.getInstallStatus(path);
        // A path already marked INSTALLING is left to the running install; returning true reports
        // this request as handled without touching that state.
        if (BookInstallManager.InstallStatus.INSTALLING == status) {
            result.put(path, BookInstallManager.InstallStatus.INSTALLING);
            return true;
        }
        // Marked before any work, so a repeated request for the same path hits the guard above.
        manager.putInstallStatus(path, BookInstallManager.InstallStatus.INSTALLING);

        try {
            BookInstaller installer;
            EncryptedBook book;
            final File file = new File(path);
            try {
                // A plain file is treated as a packed book and imported; a directory is an
                // unpacked book whose book JSON file is read directly.
                if (!file.isDirectory()) {
                    book = BookFactory.importBook(path);
                } else {
                    book = BookFactory.Store.readBookFile(path + File.separator + BookFileUtil.BOOK_JSON_FILE_NAME);
                }
                // Must be assigned before save() below, since every progress callback goes through
                // postProgress and this field.
                progress = new ProgressTracker<>(book, 5L);
                //noinspection ConstantConditions
                save(book, new ProgressTracker<>(book, 1000L, 1L, book.getTitle()));
                // The format version selects the BookType; an unknown version ends the install as
                // failed before any installer is used.
                final BookType type = BookFactory.getFactory(book.getFormatVersion());
                //noinspection ConstantConditions
                if (null == type) {
                    Log.e("BookInstall", "unpack book failed", new UnsupportedBookFormatException(book));
                    finishInstall(path, null, false);
                    return false;
                }
                installer = type.getFormatDescriptor();
                // Only packed books are exported through the installer; a directory is already in
                // place.
                if (!file.isDirectory()) {
                    installer.exportBook(path, book, this);
                }
            } catch (Exception e) {
                Log.e("BookInstall", "unpack book failed", e);
                finishInstall(path, null, false);
                return false;
            }
            // With a debugger attached and the quick-install flag set, the book is stored as it
            // is. The remaining steps, the old-book cleanup and finishInstall are all skipped.
            if (Debug.isDebuggerConnected() && YomApp.flags.debugQuickInstall) {
                BookFactory.Store.updateBook(book);
                progress.refreshAll();
                return true;
            }
            BookFactory.releaseBook(book.getSequence());
            // Thumbnail, icon and HTML steps catch any exception, so one failing step is logged
            // and the rest still run. Verification catches only BookErrorException; any other
            // exception there reaches the outer catch and fails the install.
            try {
                // Each step first posts its own status label at 1 of 1000 before the installer
                // takes over reporting.
                report(book, new Progress<>(book.getTitle(), 1000L, 1L, book.getTitle()));
                installer.verifyBook(book, this);
            } catch (BookErrorException e) {
                Log.e("BookInstall", "verify book failed", e);
            }
            try {
                reportThumbnail(book, new Progress<>(book.getTitle(), 1000L, 1L, book.getTitle()));
                //noinspection ConstantConditions
                installer.updateFiles(BookFactory.openBookContext(book.getSequence()), this);
            } catch (Exception e) {
                Log.e("BookInstall", "build book thumbnail failed", e);
            }
            try {
                onProgress(book, new Progress<String>(book.getTitle(), 1000L, 1L, book.getTitle()));
                //noinspection ConstantConditions
                installer.renderAllItems(BookFactory.openBookContext(book.getSequence()), this);
            } catch (Exception e) {
                Log.e("BookInstall", "build book icon failed", e);
            }
            try {
                reportHtml(book, new Progress<String>(book.getTitle(), 1000L, 1L, book.getTitle()));
                //noinspection ConstantConditions
                installer.rebuildMissingCache(BookFactory.openBookContext(book.getSequence()), this);
            } catch (Exception e) {
                Log.e("BookInstall", "build book html failed", e);
            }
            final List<EncryptedBook> allData = new ArrayList<>();
            //noinspection ConstantConditions
            final long[] oldBooksIds = book.getBookHistory();
            // An old entry with the new book's sequence is kept untouched, and any whose sequence
            // appears in the new book's history is deleted from storage. A failing deletion is
            // logged and stops neither the loop nor the install.
            for (final Pair<String, EncryptedBook> oldItem : oldBooks) {
                final EncryptedBook oldBook = oldItem.getSecond();
                try {
                    if (book.getSequence() == oldBook.getSequence()) {
                        allData.add(oldBook);
                        continue;
                    }
                    if (CollectionUtils.contains(oldBooksIds, oldBook.getSequence())) {
                        BookFactory.Store.deleteBook(oldBook);
                        allData.add(oldBook);
                    }
                } catch (Exception e) {
                    Log.e(getName(), "remove old book failed", e);
                }
            }
            // The book is stored only after the cleanup; finishInstall then marks success and
            // removes downloaded files.
            BookFactory.Store.updateBook(book);
            result.put(path, BookInstallManager.InstallStatus.SUCCESS);
            finishInstall(path, book, true);
        } catch (Exception e) {
            LogUtil.error(getName(), "install book failed: " + path, e);
            finishInstall(path, null, false);
            return false;
        } finally {
            // Runs on every exit, including the early failure returns, but does nothing while
            // progress is still null.
            if (null != progress) {
                progress.refreshAll();
            }
        }
        return true;
    }

    /**
     * Reports the unpacking stage; the tracker argument is passed on as a plain Progress.
     */
    @Override
    public void save(@Nullable EncryptedBook book, @NonNull ProgressTracker<EncryptedBook, String> unpackingTracker) {
        postProgress(unpackingStatus, (Progress) unpackingTracker);
    }

    /**
     * This callback and the three that follow differ only in the status label they attach to the
     * shared tracker.
     */
    @Override
    public void report(@NonNull EncryptedBook book, @NonNull Progress<String> bookProgress) {
        postProgress(verifyStatus, bookProgress);
    }

    @Override
    public void reportThumbnail(@NonNull EncryptedBook book, @NonNull Progress<String> thumbnailProgress) {
        postProgress(thumbnailStatus, thumbnailProgress);
    }

    @Override
    public void onProgress(@NonNull EncryptedBook book, @NonNull Progress<String> iconProgress) {
        postProgress(iconStatus, iconProgress);
    }


    @Override
    public void reportHtml(@NonNull EncryptedBook book, @NonNull Progress<String> htmlProgress) {
        postProgress(htmlStatus, htmlProgress);
    }

    /**
     * Copies max, current value and key text from the step's progress into the shared tracker,
     * then posts that tracker on the default EventBus under the "BookInstall" tag. The same
     * tracker object is reused for every post.
     */
    @SuppressWarnings("ConstantConditions")
    private void postProgress(@NonNull String status, @NonNull Progress<?> bookProgress) {
        progress.updateProgress(status, bookProgress.getMax(), bookProgress.getProgress(), String.valueOf((Object) bookProgress.getKey()));
        EventBus.getDefault().post(new ServiceEvent.ProgressEvent(progress), "BookInstall");
    }

    /**
     * On success, offline maps are reloaded and the book's status becomes SUCCESS. When the source
     * path lies under the book download directory, both the book's download path and the source
     * path are deleted. On failure only the path's status becomes FAILED. The result event is
     * posted in both cases, with a null book on failure.
     */
    private void finishInstall(@NonNull String path, EncryptedBook book, boolean success) {
        if (success) {
            OfflineMapRegistry.reloadAll();
            BookInstallManager.getInstance().putStatus(book, BookInstallManager.InstallStatus.SUCCESS);
            if (path.startsWith(DownloadHelper.getDownloadDir((TypeDescriptor) ObjectType.BOOK))) {
                FileUtils.deleteSafely(new File(DownloadHelper.getDownloadPath(book)));
                FileUtils.deleteSafely(new File(path));
            }
        } else {
            BookInstallManager.getInstance().putInstallStatus(path, BookInstallManager.InstallStatus.FAILED);
        }
        EventBus.getDefault().post(new ServiceEvent.InstallResultEvent(path, book, success), "BookInstall");
    }
}
