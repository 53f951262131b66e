/*
 * Imports every file under a directory into an encrypted book as photo items. The start intent
 * supplies a book id and a path, and parseTask turns them into the ScanState model. doProcess
 * collects the files and handles them one by one: it skips files the book's photo table already
 * holds under their absolute path, imports the EXIF into a new PhotoBookItem, then creates its
 * icon and its thumbnail, posting progress and reporting each success or failure along the way.
 * Once the loop finishes, all book documents are rebuilt; a stop request ends the scan early
 * without that rebuild.
 */
package com.melvario.yomemory.common.service;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookHolder;
import com.melvario.yomemory.common.book.BookOwner;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.document2.DocumentCodec;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.ui.photo.PhotoImporter;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import org.melvario.cache.FileUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * scan photo file task
 */
public class PhotoFileScanService extends ModelIntentService
        implements BookHolder {

    public PhotoFileScanService() {
        super("PhotoFileScanService");
    }

    @Override
    public long getBookId() {
        return ((ScanState) getModel()).getBookId();
    }

    @NonNull
    @Override
    public BookAccessor getBook() {
        // Opens an accessor through BookFactory on every call; doProcess calls this once and
        // reuses the result for the whole scan.
        return BookFactory.editBook(((ScanState) getModel()).getBookId());
    }

    @Nullable
    @Override
    protected FileTaskState createModel(final Intent intent) {
        // An invalid intent yields a null model.
        return parseTask(intent);
    }

    /**
     * Needs a "book" extra other than DEFAULT_ID and a non-empty "path"; otherwise, or if opening the
     * book throws, returns null.
     */
    @Nullable
    protected ScanState parseTask(final Intent intent) {
        // The catch covers a BookFactory failure when the book is opened as well as bad extras.
        try {
            final long bookId = intent.getLongExtra("book", EncryptedBook.DEFAULT_ID);
            if (EncryptedBook.DEFAULT_ID == bookId) {
                return null;
            }
            final String path = intent.getStringExtra("path");
            if (ObjectUtils.isEmpty(path)) {
                return null;
            }
            final BookAccessor book = BookFactory
                    .editBook(bookId);
            return new ScanState(bookId, book, path);
        } catch (final Exception e) {
            LogUtil.error("PhotoFileScanService","start scan photo file failed", e);
            return null;
        }
    }

    @Override
    protected boolean doProcess() {
        final ScanState model = (ScanState) getModel();
        final List<File> files = new ArrayList<>();
        FileUtils.collectFiles(model.getPath(), files);
        model.setFiles(files);
        final BookAccessor bookAccessor = getBook();
        final EncryptedBook book = bookAccessor.getBook();
        final BookContext bookContext = bookAccessor.getBookConfig();
        // Published once the file list is known and before the first file is handled.
        postProcess();
        for (int i = 0, size = files.size(); i < size; i++) {
            // Checked before each file; returning false here also skips the document rebuild
            // below.
            if (model.stop) {
                return false;
            }
            final File file = files.get(i);

            // The item's id is its index in the collected list.
            final ScanItem scanItem = new ScanItem(i, file);
            model.setCurrentStatus(scanItem);
            scanItem.process = ScanStep.READ_FILE;
            postProcess();
            final String filename = file.getAbsolutePath();
            final PhotoBookItem existing = findExistingPhoto(bookContext, file);
            // A file that is already present counts as neither success nor failure.
            if (existing != null) {
                // photo already in the book, skip it
                continue;
            }
            scanItem.process = ScanStep.SAVE_EXIF;
            final PhotoBookItem photo = readExifFromFile(bookAccessor, file);
            // A null result from the importer means the EXIF could not be read or stored.
            if (photo == null) {
                onFileFailed(new IOException("read & save exif from file failed: "
                        + filename));
                continue;
            }
            scanItem.process = ScanStep.CREATE_THUMBNAIL;
            postProcess();
            // Icon before thumbnail; a failed icon skips the thumbnail for that file.
            if (!createIcon(book, photo)) {
                onFileFailed(new IOException("create icon failed: "
                        + filename));
                continue;
            }
            if (!createThumbnail(book, photo)) {
                onFileFailed(new IOException("create thumbnail failed: "
                        + filename));
                continue;
            }
            // A file is a success only after import, icon and thumbnail have all passed.
            onFileSuccess();
        }
        // rebuild documents
        final DocumentCodec.DocumentBackup
                builder = new DocumentCodec.DocumentBackup();
        // Runs once after the loop, even when every file was skipped or failed.
        builder.rebuildAll(this, bookAccessor);
        return true;
    }

    private PhotoBookItem findExistingPhoto(@NonNull final BookContext bookContext,
                                            @NonNull final File file) {
        final PhotoTableManager tableManager = bookContext.getTable(PhotoTableManager.class);
        // The absolute path is the lookup key, so the same photo reached by another path is
        // imported again.
        return tableManager.findByKey(file.getAbsolutePath());
    }

    private PhotoBookItem readExifFromFile(@NonNull final BookAccessor bookContext,
                                           @NonNull final File file) {
        return PhotoImporter.importFile(bookContext, file);
    }

    private boolean createThumbnail(@NonNull final EncryptedBook book,
                                    @NonNull final PhotoBookItem item) {
        return ThumbnailUtil.prepareThumbnail(book, item);
    }

    private boolean createIcon(@NonNull final EncryptedBook book,
                               @NonNull final PhotoBookItem item) {
        return ThumbnailUtil.prepareFileIcon(book, item);
    }

    @NonNull
    @Override
    public String getName() {
        return "PhotoFileScanService";
    }

    /**
     * Holds the book id and the accessor opened in parseTask, plus the scanned path passed to
     * FileTaskState.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public static class ScanState extends FileTaskState<ScanItem>
            implements BookOwner {
        private final long bookId;
        private final BookAccessor bookContext;

        protected ScanState(final long bookId, @NonNull final BookAccessor bookContext,
                            final String path) {
            super(path);
            this.bookId = bookId;
            this.bookContext = bookContext;
        }

        @Override
        public final BookAccessor getBook() {
            return bookContext;
        }

        @Override
        public long getBookId() {
            return bookId;
        }
    }

    /**
     * Its constructor is private, so only doProcess creates items, one per file.
     */
    public static class ScanItem extends FileStatus {
        private ScanItem(final int id, final File file) {
            super(id, file);
        }
    }

    /**
     * process when scan file
     */
    public static class ScanStep extends FileTaskState.ProcessState {
        /**
         * A private constructor limits the steps to the fixed instances declared here and the ones
         * inherited from ProcessState.
         */
        private ScanStep(final String name) {
            super(name);
        }

        public static final ScanStep SAVE_EXIF = new ScanStep("save_exif");

        public static final ScanStep CREATE_THUMBNAIL = new ScanStep("thumbnail");
    }
}
