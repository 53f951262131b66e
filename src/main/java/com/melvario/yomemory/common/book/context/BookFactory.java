/*
 * Routes book operations to a BookType per format version, held in a static map filled once in
 * insertion order 4, 3, 2, so every loop over it tries the newest format first and version 4 is
 * the default. Calls that know a book's version pick its factory directly, some throwing
 * UnsupportedBookFormatException when none is registered and some returning quietly. Calls that
 * only know an id try each factory's storage in turn until one succeeds. The nested Store class
 * reads, saves, lists and deletes book metadata through the same map, parsing book JSON files with
 * Gson, while changeBookDir and loadBooksFromStorage move installed book directories between the
 * roots BookFileUtil resolves for a boolean flag.
 */
package com.melvario.yomemory.common.book.context;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.LongSparseArray;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.app.DirType;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFlag;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.exception.BookFailureException;
import com.melvario.yomemory.common.book.exception.BookNotFoundException;
import com.melvario.yomemory.common.book.exception.BookOpenException;
import com.melvario.yomemory.common.book.exception.EmptyBookException;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.DownloadHelper;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;
import com.melvario.yomemory.common.book.ui.book.BookStatusType;
import com.melvario.yomemory.common.config.ConfigKeys;
import com.melvario.yomemory.common.database.Author;
import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.common.util.SettingsStore;
import com.melvario.yomemory.v2.book.config.BookModuleV2;
import com.melvario.yomemory.v3.book.page.BookFactoryV3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.melvario.cache.FileUtils;
import org.melvario.cache.ZipUtils;
import org.melvario.model.Pair;
import org.melvario.ui.PermissionHelper;
import org.melvario.ui.UiUtil;
import org.melvario.ui.dialog.YesNoCancelDialog;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.Progress;
import org.melvario.util.ThreadMode2;

import static com.melvario.yomemory.common.book.storage.BookFileUtil.BOOK_JSON_FILE_NAME;
import static com.melvario.yomemory.common.book.storage.BookFileUtil.formatBookId;
import static com.melvario.yomemory.common.config.ConfigKeys.bookInstallSdcard;
import static org.melvario.cache.FileUtils.deleteRecursive;
import static org.melvario.model.Message2.ofResId;
import static org.melvario.ui.UiUtil.runOnThread;
import static org.melvario.ui.UiUtil.showProgressDialog;

public class BookFactory {

    /**
     * Keyed by format version; LinkedHashMap keeps the insertion order below, which fixes the
     * order in which id-only lookups try the factories.
     */
    @NonNull
    private static LinkedHashMap<Integer, BookType> factories = new LinkedHashMap<>();

    static {
        factories.put(4, com.melvario.yomemory.v4.book.config.BookFactory.getInstance());
        factories.put(3, BookFactoryV3.getInstance());
        factories.put(2, BookModuleV2.getInstance());
    }

    /**
     * Gives every registered factory's storage the same author environment, whatever format it
     * handles.
     */
    public static void updateSource(@NonNull Author author) {
        for (BookType factory : factories.values()) {
            factory.getStorage()
                    .setEnvironment(author);
        }
    }

    @Nullable
    public static <BFD extends BookType> BFD getFactory(int version) {
        return (BFD) factories.get(version);
    }

    public static <BFD extends BookType> BFD getDefaultFactory() {
        return (BFD) factories.get(4);
    }

    /**
     * 根据书籍ID获取BookFactory
     *
     * @param bookId 书籍ID
     * @return bookFactory
     */
    @Nullable
    public static BookType getBookFactory(long bookId) {
        // Ids up to MAX_LOCAL_ID are answered with the default factory without opening anything;
        // larger ids are opened through openBookContext and mapped back by the opened book's
        // format version.
        if (EncryptedBook.MAX_LOCAL_ID >= bookId) {
            return getDefaultFactory();
        }

        final BookAccessor bookAccessor;
        try {
            bookAccessor = openBookContext(bookId);
        } catch (Exception e) {
            // Uses the class name of the second frame of the exception's stack trace as the log
            // tag, and reports the failure as null instead of rethrowing.
            LogUtil.error(e.getStackTrace()[1].getClassName(),
                    "open book context failed, book=" + bookId, e);
            return null;
        }
        return getFactory(bookAccessor.getBook()
                .getFormatVersion());
    }

    public static boolean isDefaultBook(@NonNull Book book) {
        return isDefaultType(book.getFormatVersion());
    }

    public static boolean isDefaultType(int formatVersion) {
        return 4 == formatVersion;
    }

    /**
     * An id alone does not say which format the book has, so it is evicted from every factory's
     * storage.
     */
    public static void releaseBook(long bookId) {
        for (BookType factory : factories.values()) {
            factory.getStorage()
                    .evictBook(bookId);
        }
    }

    @NonNull
    public static <C extends BookAccessor> C
    getBookContext(@NonNull EncryptedBook book) {
        final BookType factory = factories.get(book.getFormatVersion());
        if (factory == null) {
            throw new UnsupportedBookFormatException(book);
        }
        return (C) factory.getStorage()
                .getBook(book.getSequence());
    }

    @NonNull
    public static <C extends BookAccessor> C
    openBookContext(long bookId) {
        // Tries the storages in map order; the first getBook that does not throw wins and each
        // failure is discarded, so only BookOpenException reports that none could open the book.
        for (BookType factory : factories.values()) {
            try {
                return (C) factory.getStorage()
                        .getBook(bookId);
            } catch (Exception ignored) {

            }
        }

        throw new BookOpenException(bookId);
    }

    @NonNull
    public static <C extends BookAccessor> C
    getEditableBook(EncryptedBook book) {
        final int formatVersion = book.getFormatVersion();
        final long bookId = book.getSequence();
        final Author author = AuthorSession.getInstance()
                .getAuthor();
        // Editing is refused with EmptyBookException while the session author equals Author.LOCAL,
        // before the format is even checked.
        if (Author.LOCAL.equals(author)) {
            throw new EmptyBookException();
        }

        final BookType factory = factories.get(formatVersion);
        if (factory == null) {
            throw new UnsupportedBookFormatException(book);
        }
        return (C) factory.getStorage()
                .createBook(bookId);
    }

    @NonNull
    public static <C extends BookAccessor> C
    editBook(long bookId) {
        final Author author = AuthorSession.getInstance()
                .getAuthor();
        if (Author.LOCAL.equals(author)) {
            throw new EmptyBookException();
        }

        // A BookFailureException ends the search at once and is rethrown, while any other
        // exception is logged and the next factory is tried; BookNotFoundException follows only
        // when every factory fails.
        for (BookType factory : factories.values()) {
            try {
                return (C) factory.getStorage()
                        .createBook(bookId);
            } catch (BookFailureException e) {
                LogUtil.error("BookFactory", "edit book failed: " + bookId, e);
                throw e;
            } catch (Exception e) {
                LogUtil.error("BookFactory", "edit book failed: " + bookId, e);
            }
        }
        throw new BookNotFoundException(bookId);
    }

    public static EncryptedBook importBook(@NonNull String filePath)
            throws IOException {
        final File zipFile = new File(filePath);
        if (!zipFile.exists()) {
            throw new FileNotFoundException(filePath);
        }

        // Removes any book JSON left in the temp directory by an earlier import before this
        // archive is extracted there.
        deleteRecursive(
                new File(AppPaths.getDefaultPath(DirType.TEMP, new String[]{BOOK_JSON_FILE_NAME}))
        );

        // Extracts only entries matching the book JSON name; if several match, the first one
        // returned is parsed, and readBookFile rejects formats above 4.
        final List<File> objectFiles =
                ZipUtils.unzipMatching(
                        zipFile,
                        AppPaths.getDefaultPath(DirType.TEMP),
                        BOOK_JSON_FILE_NAME);
        if (objectFiles.isEmpty()) {
            throw new FileNotFoundException(BOOK_JSON_FILE_NAME);
        }

        return Store.readBookFile(objectFiles.get(0).getAbsolutePath());
    }

    public static boolean changeBookDir(final @NonNull YomController yomController, final boolean fromSdcard) {
        final List<Book> download = BookInstallManager.getInstance()
                .getBooksByType(BookStatusType.DOWNLOAD);
        final List<Book> install = BookInstallManager.getInstance()
                .getBooksByType(BookStatusType.INSTALL);
        // Moving is refused while any book is downloading or installing: a dialog is shown and
        // false is returned without touching the setting.
        if (!download.isEmpty() || !install.isEmpty()) {
            UiUtil.showYesNoDialog(
                    yomController,
                    yomController.getActivity(),
                    ofResId(R.string.book_dir_change_title),
                    ofResId(R.string.book_dir_change_fail_exist_download));
            return false;
        }

        // The setting is saved before any file moves, and true is returned right after the
        // background task starts, so the return value does not say whether the moves succeeded.
        SettingsStore.getAppSettings()
                .set(bookInstallSdcard, fromSdcard);

        final List<Book> books = BookInstallManager.getInstance()
                .getBooksByType(BookStatusType.NORMAL);
        if (!CollectionUtils.isEmpty(books)) {
            final String title = yomController.getName();
            final DialogFragment dialog = showProgressDialog(
                    title, yomController, ofResId(R.string.book_dir_change_title), 0);
            runOnThread("moveBookDir", ThreadMode2.ASYNC,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Every book is evicted from all storages before any directory is
                            // moved.
                            for (Book book : books) {
                                releaseBook(book.getSequence());
                            }

                            final int len = books.size();
                            boolean success = true;
                            for (int i = 0; i < len; i++) {
                                final Book book = books.get(i);
                                // Posted sticky with the index before each move, so with three
                                // books the steps read 0, 1 and 2 of 3.
                                final Progress progress = new Progress<>(title, books.size(), i,
                                        book.getDisplayTitle(yomController.getContext()));
                                EventBus.getDefault().postSticky(progress, "SINGLE_PROGRESS");

                                // A failed move marks the whole run failed but the loop goes on;
                                // with fromSdcard true this passes false, so files go from the
                                // path resolved with false to the one resolved with true.
                                if (!moveBookFiles(book, !fromSdcard)) {
                                    success = false;
                                }
                            }

                            // Announces the new setting, then replaces the progress dialog with a
                            // result dialog carrying a title, the outcome message and a confirm
                            // label.
                            EventBus.getDefault().postSticky(new BookFlag(fromSdcard));
                            dialog.dismiss();

                            final String message
                                    = success ? yomController.getString(R.string.book_dir_change_success)
                                    : yomController.getString(R.string.book_dir_change_fail);
                            final DialogFragment nftDialog = new YesNoCancelDialog();
                            final Bundle bundle = new Bundle();
                            bundle.putString("title",
                                    yomController.getString(R.string.book_dir_change_title));
                            bundle.putString("message", message);
                            bundle.putString("YES_TEXT",
                                    yomController.getString(R.string.confirm));
                            nftDialog.setArguments(bundle);
                            nftDialog.show(yomController.getFragmentManager(), "Dialog");
                        }
                    });
        }
        return true;
    }

    private static boolean moveBookFiles(@NonNull Book book, boolean toSdcard) {
        final String sourceDirStr =
                BookFileUtil.resolveBookPath(book.getFormatVersion(),
                        book.getSequence(), toSdcard);
        final String targetDirStr =
                BookFileUtil.resolveBookPath(book.getFormatVersion(),
                        book.getSequence(), !toSdcard);
        // The target is resolved with the opposite flag to the source; when the move fails the
        // target directory is deleted.
        final boolean success = FileUtils.moveFile(sourceDirStr, targetDirStr, true);
        if (!success) {
            FileUtils.deleteSafely(new File(targetDirStr));
        }
        // The book JSON is saved whether or not the move succeeded.
        Store.saveBook(book);
        return success;
    }

    public static class Store {
        @NonNull
        private static LongSparseArray<EncryptedBook> books = new LongSparseArray<>();

        @NonNull
        public static List<EncryptedBook> listAllBooks() {
            final List<EncryptedBook> books = new ArrayList<>();
            // Concatenates each storage's list in map order, version 4 first, with no
            // deduplication across formats.
            for (final BookType factory : factories.values()) {
                books.addAll(factory.getStorage()
                        .listBooks());
            }
            return books;
        }

        public static void updateBook(@NonNull Book book) {
            // Unlike saveBook, an unknown version is ignored silently; the storage save gets true
            // here and false in saveBook.
            final BookType factory = factories.get(book.getFormatVersion());
            if (factory == null) {
                return;
            }
            factory.getStorage()
                    .saveBook((EncryptedBook) book, true);
        }

        public static void deleteBook(@NonNull Book book) {
            final BookType factory = factories.get(book.getFormatVersion());
            if (factory == null) return;
            factory.getStorage()
                    .deleteBook(book);
            // After the storage delete, both the downloaded file and the installed book path are
            // removed.
            final File downloadFile = new File(DownloadHelper.getDownloadPath(book));
            FileUtils.deleteSafely(downloadFile);
            final File bookFile = new File(DownloadHelper.getBookPath(book));
            FileUtils.deleteSafely(bookFile);
        }

        /**
         * get all the books information from storage, ignoring database
         *
         * @return pairs of book path and book
         */
        @NonNull
        public static List<Pair<String, EncryptedBook>> loadBooksFromStorage() {
            final boolean fromSdcard =
                    (boolean) SettingsStore.getAppSettings()
                            .get(ConfigKeys.bookInstallSdcard);
            final boolean canUseSdcard = PermissionHelper.checkPermissions(
                    YomApp.getApp(),
                    new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"})
                    .allGranted();

            // When the setting is false and permission is granted, books found under the root
            // resolved with true are moved, each from its path resolved with true to the one
            // resolved with false, before the scan.
            if (!fromSdcard && canUseSdcard) {
                List<Pair<String, EncryptedBook>> mailBooks =
                        scanBookDir(new File(
                                BookFileUtil.getBookRootDir(true)));
                for (Pair<String, EncryptedBook> pair : mailBooks) {
                    moveBookFiles(pair.getSecond(), true);
                }
            }
            // Without both storage permissions the root resolved with false is scanned, whatever
            // the setting says.
            return scanBookDir(
                    new File(
                            BookFileUtil.getBookRootDir(canUseSdcard && fromSdcard)));
        }

        @NonNull
        private static List<Pair<String, EncryptedBook>>
        scanBookDir(File bookDir) {
            final List<Pair<String, EncryptedBook>> pairs = new ArrayList<>();
            // A null directory or an empty or unreadable listing yields an empty list.
            final File[] bookDirs = bookDir == null ?
                    null : bookDir.listFiles();
            if (CollectionUtils.isEmpty(bookDirs)) {
                return pairs;
            }
            for (File subDir : bookDirs) {
                if (!subDir.isDirectory()) {
                    continue;
                }
                final File bookFile = new File(subDir, BOOK_JSON_FILE_NAME);
                if (!bookFile.exists()) {
                    continue;
                }
                try {
                    final EncryptedBook book = readBookFile(bookFile.getAbsolutePath());
                    final String bookPath = BookFileUtil.getBookPath(book.getFormatVersion(), book.getSequence());
                    final String bookName =
                            formatBookId(book.getFormatVersion(), book.getSequence());
                    // Only a directory named exactly as formatBookId of the parsed version and
                    // sequence is accepted, so a book JSON inside a differently named folder is
                    // skipped.
                    if (bookName.equals(subDir.getName())) {
                        pairs.add(new Pair<>(bookPath, book));
                    }
                } catch (Exception e) {
                    // A book that fails to load is logged and skipped, so one bad directory does
                    // not abort the scan.
                    LogUtil.error("BookFactory", "load book failed: " + bookFile.getAbsolutePath(), e);
                }
            }
            return pairs;
        }

        @NonNull
        public static EncryptedBook findBook(long bookId, boolean toUseCache) {
            // The cache is consulted only when asked; otherwise, or on a miss, each version is
            // tried in map order and the first successful load is returned.
            if (toUseCache) {
                final EncryptedBook book = books.get(bookId);
                if (book != null) {
                    return book;
                }
            }

            for (int bookVersion : factories.keySet()) {
                try {
                    return findBook(bookVersion, bookId);
                } catch (Exception ignored) {

                }
            }
            throw new BookNotFoundException(bookId);
        }

        @NonNull
        public static EncryptedBook findBook(int formatVersion, long bookId) {
            final BookType factory = factories.get(formatVersion);
            if (factory == null) {
                throw new UnsupportedBookFormatException(formatVersion, bookId);
            }
            return factory.getStorage()
                    .loadBookFile(bookId);
        }

        @NonNull
        public static EncryptedBook readBookFile(@NonNull String jsonFile)
                throws FileNotFoundException {
            // Gson maps the JSON straight onto EncryptedBook; versions above 4 are rejected here,
            // while lower unregistered versions are only caught when a factory is looked up.
            final EncryptedBook book = new com.google.gson.Gson().fromJson(
                    new FileReader(jsonFile),
                    EncryptedBook.class);
            if (book.getFormatVersion() > 4) {
                throw new UnsupportedBookFormatException(book);
            }
            return book;
        }

        @NonNull
        public static String getBookDir(@NonNull EncryptedBook book, boolean fromStorage) {
            final BookType factory = factories.get(book.getFormatVersion());
            if (factory == null) {
                throw new UnsupportedBookFormatException(book);
            }
            // The directory is the string returned by the storage's saveBook, so this call also
            // saves the book.
            return factory.getStorage()
                    .saveBook(book, fromStorage);
        }

        @NonNull
        public static void saveBook(@NonNull Book book) {
            final BookType factory = factories.get(book.getFormatVersion());
            if (factory == null) {
                throw new UnsupportedBookFormatException(book);
            }
            factory.getStorage()
                    .saveBook((EncryptedBook) book, false);
        }
    }

}
