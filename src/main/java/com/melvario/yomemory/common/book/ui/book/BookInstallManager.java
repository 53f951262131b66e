/*
 * Tracks what state each book is in (a download, an install in progress, or an installed book) and
 * shares it through a lazily created singleton. refresh rebuilds the state map from the book store
 * and the app's downloads, and starts BookInstallService for any book file that needs installing;
 * the put and remove methods then patch single entries. Each mutation reruns rebuildIndex, which
 * maps every id in a book's history to one group so that lookups by an older id still find the
 * book. A reentrant read/write lock guards the maps, so locked methods may call each other.
 */
package com.melvario.yomemory.common.book.ui.book;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.LongSparseArray;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.service.BookInstallService;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.BookMatcher;
import com.melvario.yomemory.common.book.storage.DownloadHelper;
import com.melvario.yomemory.common.service.DownloadItem;
import com.melvario.yomemory.common.addon.ObjectType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.cache.FileUtils;
import org.melvario.model.Pair;
import org.melvario.util.CollectionUtils;
import org.melvario.g.time.TimeUtil;

/**
 * Manager to handle book installation status
 */
public class BookInstallManager {
    // ------------------------------------------------- static

    private static BookInstallManager instance;

    /**
     * The instance is created on the first call and the same object is returned after that.
     */
    public static BookInstallManager getInstance() {
        if (instance == null) {
            instance = new BookInstallManager();
        }
        return instance;
    }

    // ------------------------------------------------- field

    private final Map<Book, BookItem> states = new LinkedHashMap<>();

    /**
     * Maps book sequence to its status type. Filled only by rebuildIndex.
     */
    private final LongSparseArray<BookStatusType> stateById = new LongSparseArray<>();

    /**
     * Maps every id in a book's history to the first id of that history, which serves as the group
     * key. idGroups keeps the longest history seen for each key.
     */
    private final LongSparseArray<Long> groupKeyById = new LongSparseArray<>();
    private final LongSparseArray<long[]> idGroups = new LongSparseArray<>();

    /**
     * key: path
     */
    private final Map<String, InstallStatus> installStatuses = new HashMap<>();

    /**
     * Zero until the first refresh succeeds; after that, refresh does nothing unless it is forced.
     */
    private long lastRefreshTime;
    /**
     * Because the lock is reentrant, a method holding the write lock can take the read or write
     * lock again. This lets refresh call getInstallStatus and putStatus call putInstallStatus.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    // ------------------------------------------------- constructor

    private BookInstallManager() {
    }

    // ------------------------------------------------- method

    public void refresh(@NonNull Context c, boolean force) {
        lock.writeLock().lock();
        try {
            final long t = lastRefreshTime;
            if (t > 0 && !force) {
                return;
            }

            // clear states
            if (!states.isEmpty()) {
                // can not use `for (Book b : states.keySet())` will produce exception:
                // "ConcurrentModificationException"
                for (Map.Entry<Book, BookItem> e : new HashSet<>(states.entrySet())) {
                    // Installs still marked INSTALLING keep their entry so a running service is
                    // not started again. Other install entries also lose their path status.
                    if (BookStatusType.INSTALL == e.getValue().getType()) {
                        Book b = e.getKey();
                        String path = BookFileUtil.getBookPath(b.getFormatVersion(), b.getSequence());
                        InstallStatus s = getInstallStatus(path);
                        if (InstallStatus.INSTALLING == s) {
                            continue;
                        }

                        installStatuses.remove(path);
                    }

                    states.remove(e.getKey());
                }
            }

            // Starts as every stored book. Books replaced by a newer download are removed from it,
            // and the rest end up marked NORMAL.
            final List<Book> installed = new ArrayList<>();
            installed.addAll(BookFactory.Store.listAllBooks());

            // find downloads
            Map<String, DownloadItem> dMap = DownloadHelper.loadDownloadsForApp(ObjectType.BOOK);

            Map<Book, BookItem> downloadState = new HashMap<>();
            for (DownloadItem downloadItem : dMap.values()) {
                Book book = (Book) downloadItem.getObject();

                Book newVersion = BookMatcher.findNewerVersion(installed, book);

                // if newer version is installed, remove download data
                if (newVersion != null &&
                        newVersion.getEditVersion().getSerialNumber() >= book.getEditVersion().getSerialNumber()) {
                    downloadState.remove(book);
                    // clean download cache
                    FileUtils.deleteSafely(new File(DownloadHelper.getDownloadPath(book)));
                    continue;
                }

                // the installed version is older, the download replaces it
                if (newVersion != null) {
                    installed.remove(newVersion);
                }

                // find server download status
                DownloadHelper.DownloadStatus progress = DownloadHelper.queryDownloadStatus(c, downloadItem.getDownloadId());

                // download status
                downloadState.put(book, BookItem.createDownload(book, downloadItem,
                        DownloadHelper.loadPartDownload(book, book.getFrontCover()), progress));
            }

            // Download entries go in first. Later puts for the same key replace the value but keep
            // the LinkedHashMap position.
            states.putAll(downloadState);

            // install status
            for (Pair<String, EncryptedBook> unmatched :
                    BookMatcher.listUnmatchedBooks(installed, downloadState.keySet())) {
                Book key = unmatched.getSecond();
                BookItem status = states.get(key);
                // if the book is already installed, skip
                if (status != null && BookStatusType.NORMAL == status.getType()) {
                    // add to exists
                    states.put(key, status);
                    continue;
                }

                // start service
                Intent i = new Intent(YomApp.getInstance(), BookInstallService.class);
                i.putExtra("path", unmatched.getFirst());
                YomApp.getInstance().startService(i);

                states.put(key, BookItem.createInstall(key, InstallStatus.INSTALLING));
            }

            for (Book book : installed) {
                states.put(book, BookItem.createNormal(book));
            }

            // The index must follow every change to states, or the id lookups return stale groups.
            rebuildIndex();

            lastRefreshTime = TimeUtil.now();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The caller must hold the write lock, and each book history must have at least one id,
     * because group[0] is read. For example, the history {10, 12, 15} maps 10, 12 and 15 to key 10
     * and stores the whole array under 10, unless a longer history is already stored there.
     */
    private void rebuildIndex() {
        this.groupKeyById.clear();
        this.idGroups.clear();
        this.stateById.clear();

        for (Map.Entry<Book, BookItem> e : states.entrySet()) {
            BookItem item = e.getValue();
            BookStatusType status = item.getType();
            Book book = e.getKey();

            stateById.put(book.getSequence(), status);

            long[] group = book.getBookHistory();
            Long key = group[0];
            for (long id : group) {
                this.groupKeyById.put(id, key);
            }
            long[] existGroup = this.idGroups.get(key);
            if (existGroup == null || existGroup.length < group.length) {
                this.idGroups.put(key, group);
            }
        }
    }

    /**
     * Reads states without taking the lock.
     */
    public boolean isEmpty() {
        return states.isEmpty();
    }

    @Nullable
    public Book findBookById(long bookId) {
        lock.readLock().lock();

        try {
            for (Book book : states.keySet()) {
                if (book.getSequence() == bookId) {
                    return book;
                }
            }
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Nullable
    public BookItem getState(Book book) {
        lock.readLock().lock();
        try {
            return states.get(book);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Nullable
    public BookItem getStateById(long id) {
        lock.readLock().lock();
        try {
            Book book;
            Long key = this.groupKeyById.get(id);
            if (key != null) {
                long[] ids = this.idGroups.get(key);
                if (!CollectionUtils.isEmpty(ids)) {
                    long matchingId = ids[ids.length - 1];
                    book = findBookById(matchingId);
                } else {
                    book = null;
                }
            } else {
                book = findBookById(id);
            }
            if (book == null) {
                return null;
            }

            return getState(book);
        } finally {
            lock.readLock().unlock();
        }
    }

    @NonNull
    public List<Book> getBooks() {
        lock.readLock().lock();
        try {
            return new ArrayList<>(states.keySet());
        } finally {
            lock.readLock().unlock();
        }
    }

    @NonNull
    public List<Book> getBooksByType(@NonNull BookStatusType type) {
        lock.readLock().lock();
        try {
            List<Book> books = new ArrayList<>();
            for (Map.Entry<Book, BookItem> book : states.entrySet()) {

                if (book.getValue().getType() == type) {
                    books.add(book.getKey());
                }
            }
            return books;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Nullable
    public BookItem removeState(@NonNull Book book) {
        lock.writeLock().lock();
        try {
            BookItem result =
                    states.remove(book);
            rebuildIndex();
            return result;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Nullable
    public InstallStatus getInstallStatus(@NonNull String path) {
        lock.readLock().lock();
        try {
            return installStatuses.get(path);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Nullable
    public InstallStatus putInstallStatus(@NonNull String path, @NonNull InstallStatus status) {
        lock.writeLock().lock();
        try {
            if (InstallStatus.SUCCESS == status) {
                // remove on install success
                return installStatuses.remove(path);

            } else {
                return installStatuses.put(path, status);
            }
        } finally {
            try {
                rebuildIndex();
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * The path is built the same way refresh builds it, so both share one install-status key.
     * SUCCESS turns the book into a NORMAL item. Any other status updates an existing INSTALL item
     * in place or replaces the entry with a new INSTALL item. Returns the previous item; after an
     * in-place update, that is the same object and already holds the new status.
     */
    public BookItem putStatus(@NonNull Book book, @NonNull InstallStatus status) {
        lock.writeLock().lock();
        try {
            String path = BookFileUtil.getBookPath(book.getFormatVersion(), book.getSequence());

            putInstallStatus(path, status);

            if (InstallStatus.SUCCESS == status) {
                return states.put(book, BookItem.createNormal(book));
            } else {
                BookItem old = states.get(book);
                if (old == null) {
                    states.put(book, BookItem.createInstall(book, status));
                } else if (BookStatusType.INSTALL == old.getType()) {
                    // update to new status
                    ((BookItem.InstallItem) old).setInstallState(status);
                } else {
                    states.put(book, BookItem.createInstall(book, status));
                }
                return old;
            }
        } finally {
            try {
                rebuildIndex();
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * An existing DOWNLOAD item only gets its progress updated, and the new download items passed
     * in are ignored. A missing entry or one of another type is replaced by a new download item.
     * Returns the previous item, or null.
     */
    public BookItem putDownloadState(
            @NonNull Book book, @NonNull DownloadItem<Book> bookDownload,
            @NonNull DownloadItem<com.melvario.yomemory.common.book.BookItem.BookItemKey> progressDownload,
            @Nullable DownloadHelper.DownloadStatus status) {
        lock.writeLock().lock();
        try {
            BookItem old = states.get(book);
            if (old == null) {
                states.put(book, BookItem.createDownload(book, bookDownload, progressDownload, status));
            } else {
                if (BookStatusType.DOWNLOAD == old.getType()) {
                    // update to new status
                    ((BookItem.DownloadItem) old).setProgress(status);

                } else {
                    states.put(book, BookItem.createDownload(book, bookDownload, progressDownload, status));
                }
            }
            return old;
        } finally {
            try {
                rebuildIndex();
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Does nothing for a book with no entry, and leaves a non-download item as it is. The index is
     * still rebuilt in that case.
     */
    public void setDownloadProgress(@NonNull Book book, @Nullable DownloadHelper.DownloadStatus status) {
        lock.writeLock().lock();
        try {
            BookItem old = states.get(book);
            if (old != null) {
                if (BookStatusType.DOWNLOAD == old.getType()) {
                    // update to new status
                    ((BookItem.DownloadItem) old).setProgress(status);
                }
                rebuildIndex();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Comparing BookHistory to find if this book has an equivalent version that is not a download
     * @param target input
     * @return null if has no such equivalent version
     */
    @Nullable
    public Book findEquivalentBook(@NonNull Book target) {
        lock.readLock().lock();
        try {

            final long[] targetHistory = target.getBookHistory();

            for (BookItem s : states.values()) {
                if (s.getType() == BookStatusType.DOWNLOAD) {
                    continue;
                }
                final Book test = s.book;

                if (test.getSequence() == target.getSequence()) {
                    return test;
                }
                if (CollectionUtils.contains(targetHistory, test.getSequence())) {
                    return test;
                }
            }

            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Each status carries the string resource id of its display text.
     */
    public enum InstallStatus {
        UNSET(R.string.book_install_status_not_install),
        INSTALLING(R.string.book_install_status_installing),
        FAILED(R.string.book_install_status_fail),
        SUCCESS(R.string.book_install_status_success),;

        InstallStatus(int t) {
            text = t;
        }

        private final int text;
    }
}
