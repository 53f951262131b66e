/*
 * Caches, loads, saves and indexes the JSON book files of one book type, identified by the owner's
 * id. Reads go through getBook and edits through createBook. Each first checks a per-id cache that
 * holds one accessor, in either normal or editing mode. On a miss it parses the file with Gson,
 * checks the format version and the author or session selection, and builds an accessor through
 * the subclass hooks newContext and newEditContext. getBook, createBook, evictBook and
 * setEnvironment share one write lock. A comma-separated index of root:book:version keys in the
 * app settings is extended by saveBook and addBookIndex, pruned by removeBookIndex and rebuilt by
 * listBooks.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;

import com.google.gson.Gson;
import com.melvario.yomemory.common.database.Author;
import com.melvario.yomemory.common.database.AuthorDatabaseManager;
import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.common.database.ObjectSelection;
import com.melvario.yomemory.common.database.SearchHistoryTableManager;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookType.TypeHolder;
import com.melvario.yomemory.common.book.exception.AuthorMismatchException;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.exception.BookFailureException;
import com.melvario.yomemory.common.book.exception.BookFileNotFoundException;
import com.melvario.yomemory.common.book.exception.BookStatusException;
import com.melvario.yomemory.common.book.exception.EmptyBookException;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.BookPaths;
import com.melvario.yomemory.common.config.ConfigKeys;
import com.melvario.yomemory.common.util.SettingsStore;

import org.melvario.cache.FileUtils;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.SneakyThrows;

/**
 * Book Factory, a factory class for manage book data files
 *
 * @see BookFileUtil
 */
public abstract class BookContextFactory<C extends BookAccessor, M extends BookType> extends TypeHolder<M> {

    /**
     * One accessor per book id, shared by getBook, createBook, evictBook, removeBookIndex and
     * setEnvironment.
     */
    @NonNull
    private final BookCache cache = new BookCache();
    /**
     * Only the write lock is ever taken, so even cache lookups in getBook and createBook run one
     * at a time.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Starts as the session's author when the factory is built and is replaced only by
     * setEnvironment.
     */
    @NonNull
    private Author environment = AuthorSession.getInstance().getAuthor();

    protected BookContextFactory(@NonNull final M owner) {
        super(owner);
    }

    /**
     * update author environment
     *
     * @param env author environment instance
     * @see Author
     */
    public void setEnvironment(@NonNull final Author env) {
        // The field and every cached accessor are updated under the write lock, so cache changes
        // from getBook or createBook wait until the notification loop has finished.
        lock.writeLock().lock();
        try {
            environment = env;
            cache.updateEnvironment(env);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * load book context by gid
     *
     * @param sequence book id
     * @return book context instance represents the given book
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public final C getBook(final long sequence) {
        lock.writeLock().lock();
        try {
            {
                // A clean normal-mode accessor is returned first; a dirty one, marked by
                // evictEntry, is ignored and the book is reloaded.
                final C accessor = getCache().getEntry(false, sequence);
                if (null != accessor && !accessor.isDirty()) {
                    return accessor;
                }
            }

            {
                // A clean editing accessor for the same id also satisfies a read, so an open edit
                // is shared rather than reloaded.
                final C accessor = getCache().getEntry(true, sequence);
                if (null != accessor && !accessor.isDirty()) {
                    return accessor;
                }
            }

            // load it from local storage
            final EncryptedBook book = loadBookFile(sequence);
            // Rejects a file whose format version differs from the owner's id before any accessor
            // is built.
            if (getOwner().getId() != book.getFormatVersion()) {
                throw new UnsupportedBookFormatException(book);
            }

            final C accessor = (C) newContext(book);
            // Ids 0 and 1 and books not requiring authorization skip this check. For other ids the
            // session selection must list the id as selected or excluded: id 5 with selected [5]
            // passes, while a null selection or one listing neither fails.
            if (1L < sequence && book.isRequireAuthorization()) {
                final ObjectSelection selection = AuthorSession.getInstance().getSelection();
                if (null == selection || (!CollectionUtils.contains(selection.getSelectedIds(), sequence)
                        && !CollectionUtils.contains(selection.getExcludedIds(), sequence))) {
                    // the book is not in the current selection
                    throw new BookFailureException();
                }
            }

            // putEntry keeps an existing editing entry in place, even a dirty one, so in that case
            // the fresh accessor is returned without being cached.
            getCache().putEntry(false, sequence, accessor);
            return accessor;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * create new book context
     * note that this method is commonly used for editing existing book
     *
     * @param sequence book seat id
     * @return book context instance represents the given book
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public final C createBook(final long sequence) {
        lock.writeLock().lock();
        try {
            final Author selectedAuthor = AuthorSession.getInstance().getAuthor();
            // Editing is refused for the local author.
            if (Author.LOCAL.equals(selectedAuthor)) {
                throw new EmptyBookException();
            }

            {
                // Only a clean editing accessor is reused here; a cached normal accessor is not.
                final C accessor = getCache().getEntry(true, sequence);
                if (null != accessor && !accessor.isDirty()) {
                    return accessor;
                }
            }

            // Drops whatever entry the id holds, normal or dirty editing, without marking it
            // dirty, so the editing accessor put below replaces it.
            getCache().removeEntry(sequence);

            final EncryptedBook encryptedBook;
            // Ids up to 1 only need the author and format checks in loadBook. Larger ids must
            // appear in the session's excluded ids and then go through editBook's status check and
            // status switch.
            if (1L >= sequence) {
                encryptedBook = loadBook(selectedAuthor, sequence);
            } else {
                final ObjectSelection selection = AuthorSession.getInstance().getSelection();
                if (null == selection || !CollectionUtils.contains(selection.getExcludedIds(), sequence)) {
                    throw new BookFailureException();
                }
                encryptedBook = editBook(selectedAuthor, sequence);
            }

            final C accessor = (C) newEditContext(encryptedBook);
            // Stored in editing mode, which later normal puts for this id cannot overwrite.
            getCache().putEntry(true, sequence, accessor);
            return accessor;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * evict book context for given seat id
     *
     * @param sequence book id
     */
    public void evictBook(final long sequence) {
        lock.writeLock().lock();
        try {
            // Marks the cached accessor dirty and removes it, so an accessor still held elsewhere
            // reports dirty and the next getBook or createBook loads the file again.
            getCache().evictEntry(sequence);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * load encrypted book file
     *
     * @param sequence book seat id
     * @return encrypted book parsed from book file
     * @throws BookFileNotFoundException if book file with given book id cannot be found
     * @see BookFileUtil#getBookPath
     * @see BookFileUtil#BOOK_JSON_FILE_NAME
     */
    @NonNull
    public final EncryptedBook loadBookFile(final long sequence) {
        // The path is the directory for the owner id and sequence plus the JSON file name. A
        // missing file becomes BookFileNotFoundException carrying both the id and the path.
        final String bookPath = BookFileUtil.getBookPath(getOwner().getId(), sequence) + File.separator
                + BookFileUtil.BOOK_JSON_FILE_NAME;
        try {
            return readBookFile(bookPath);
        } catch (final FileNotFoundException e) {
            throw new BookFileNotFoundException(sequence, bookPath);
        }
    }

    /**
     * read encrypted book object from reader
     *
     * @param reader reader to be read
     * @return encrypted book object from book reader
     */
    @NonNull
    public final EncryptedBook readBook(@NonNull final Reader reader) {
        final Gson gson = new Gson();
        try {
            // Any Gson failure, not only a syntax error, becomes UnsupportedBookFormatException
            // with the owner's id and -1L.
            return gson.fromJson(reader, EncryptedBook.class);
        } catch (final Exception e) {
            throw new UnsupportedBookFormatException(getOwner().getId(), -1L);
        }
    }

    /**
     * read encrypted book file
     *
     * @param path book file path
     * @return encrypted book parsed from Reader
     * @throws java.io.FileNotFoundException if file cannot be found on disk
     */
    @NonNull
    public final EncryptedBook readBookFile(@NonNull final String path) throws FileNotFoundException {
        // FileReader throws FileNotFoundException here, before the try block, and loadBookFile
        // maps it to its own exception.
        final Reader reader = new FileReader(path);
        final EncryptedBook book;
        try {
            book = readBook(reader);
        } finally {
            // A failing close is ignored so it cannot replace the parsed book or a parse error.
            try {
                reader.close();
            } catch (final IOException ignore) {
            }
        }
        // The format check runs only after the reader has been closed.
        if (book.getFormatVersion() != getOwner().getId()) {
            throw new UnsupportedBookFormatException(book);
        }
        return book;
    }

    /**
     * save book
     *
     * @param book encrypted book
     * @param removeFromCache should remove book from cache
     * @return saved book file path
     */
    @SuppressWarnings("UnusedReturnValue")
    @SneakyThrows
    @NonNull
    public final String saveBook(@NonNull final EncryptedBook book, final boolean removeFromCache) {
        // Uses the book's own format version rather than the owner's id to build the target
        // directory.
        final String bookPath = BookFileUtil.getBookPath(book.getFormatVersion(), book.getSequence()) + File.separator
                + BookFileUtil.BOOK_JSON_FILE_NAME;

        // writeText reports failure as a returned IOException, which is rethrown unchecked through
        // SneakyThrows; the cache and index are then left unchanged.
        final IOException error = FileUtils.TextFile.writeText(bookPath, new Gson().toJson(book),
                FileUtils.WriteMode.OVERWRITE);
        if (null != error) {
            throw error;
        }

        // With true, the cached accessor is marked dirty and removed, so the next getBook reloads
        // the file just written.
        if (removeFromCache) {
            evictBook(book.getSequence());
        }

        // Reached only after a successful write; the key is added only if the index text doesn't
        // already contain it.
        addBookIndex(book);

        return bookPath;
    }

    /**
     * get all available book files
     *
     * @return book list
     */
    @NonNull
    public final List<EncryptedBook> listBooks() {
        // The index lives in the app settings under a key derived from the owner's id.
        final SettingsStore.Pref pref = ConfigKeys.bookListSetting(getOwner().getId());
        final String index = (String) SettingsStore.getAppSettings().get(pref);
        if (ObjectUtils.isEmpty(index)) {
            return new ArrayList<>();
        }

        // Maps each root id to the newest edit found so far; replacing a root's value keeps that
        // root's first position.
        final Map<Long, EncryptedBook> books = new LinkedHashMap<>(); // keeps the order of the index
        final String[] items = index.split(",");
        for (final String key : items) {
            // Malformed keys are skipped, so they drop out of a rewritten index.
            final BookKey bookKey = BookKeyCodec.parse(key);
            if (null == bookKey) {
                continue;
            }

            final EncryptedBook oldBook = books.get(bookKey.rootGid);
            // Loads only when the key's edit version beats the book already held for its root.
            // Keys 7:7:1 then 7:9:2 first load book 7, then replace it with book 9 under root 7.
            if (null == oldBook || oldBook.getEditVersion().getSerialNumber() < bookKey.editVersion) {
                try {
                    // Missing or unreadable files are skipped silently, so their keys also vanish
                    // from a rewritten index.
                    final EncryptedBook book = loadBookFile(bookKey.bookGid);
                    books.put(bookKey.rootGid, book);
                } catch (final Exception ignore) {
                }
            }
        }

        final List<BookKey> cleanedKeys = new ArrayList<>();
        final List<EncryptedBook> bookList = new ArrayList<>(books.size());
        for (final Map.Entry<Long, EncryptedBook> entry : books.entrySet()) {
            final EncryptedBook book = entry.getValue();
            bookList.add(book);
            // Keys are rebuilt from the loaded books, not copied from the index text.
            cleanedKeys.add(BookKeyCodec.fromBook(book));
        }

        // The index is rewritten only when the number of keys changed; in the example above, two
        // keys become one.
        if (cleanedKeys.size() != items.length) {
            // BookKey.toString yields the same root:book:version text as BookKeyCodec.format, so
            // the joined keys keep the index format.
            SettingsStore.getAppSettings().set(pref, ObjectUtils.Joiner.joinFlattened(",", cleanedKeys.toArray()));
        }

        return bookList;
    }

    /**
     * add book file name index
     *
     * @param book encrypted book
     */
    public final void addBookIndex(@NonNull final Book book) {
        final SettingsStore.Pref pref = ConfigKeys.bookListSetting(getOwner().getId());
        final String index = (String) SettingsStore.getAppSettings().get(pref);
        // An item reads root:book:version, e.g. 7:9:2 for book 9 whose history ends with 7, at
        // edit version 2.
        final String item = BookKeyCodec.format(BookKeyCodec.fromBook(book));
        if (ObjectUtils.isEmpty(index)) {
            SettingsStore.getAppSettings().set(pref, item);
        } else if (!index.contains(item)) {
            SettingsStore.getAppSettings().set(pref, index + "," + item);
        }
    }

    /**
     * remove book file name form index
     *
     * @param book encrypted book
     */
    public final void removeBookIndex(@NonNull final Book book) {
        final SettingsStore.Pref pref = ConfigKeys.bookListSetting(getOwner().getId());

        // clear the cached data of an opened book
        final BookCache.CacheEntry entry = getCache().entries.get(book.getSequence());
        // Clears the normal and page cache keys of an open accessor in either mode before it is
        // evicted.
        if (null != entry) {
            final C accessor = entry.book;
            accessor.getNormalCacheKey().clear();
            accessor.getPageCacheKey().clear();
        }

        evictBook(book.getSequence());
        // The whole book directory is deleted before the index entry is removed.
        FileUtils.deleteSafely(new File(BookPaths.getBookDir(book.getFormatVersion(), book.getSequence())));

        final String index = (String) SettingsStore.getAppSettings().get(pref);
        final String item = BookKeyCodec.format(BookKeyCodec.fromBook(book));
        if (ObjectUtils.isEmpty(index)) {
            return;
        }

        if (!index.contains(item)) {
            return;
        }

        // Removes the item wherever it sits. For example, 1:5:2,1:6:3 with item 1:5:2 becomes
        // 1:6:3, and a sole item leaves an empty string.
        final String updated = index.replace(item + ",", "").replace("," + item, "").replace(item, "");
        SettingsStore.getAppSettings().set(pref, updated);
    }

    /**
     * delete book
     */
    public final void deleteBook(@NonNull final Book book) {
        // Index removal also evicts the accessor and deletes the book directory; the BookFileUtil
        // book path is deleted afterwards.
        removeBookIndex(book);

        final SearchHistoryTableManager table = AuthorDatabaseManager.getInstance()
                .getTable(SearchHistoryTableManager.class);
        table.hasBook(book);

        FileUtils.deleteSafely(new File(BookFileUtil.getBookPath(book.getFormatVersion(), book.getSequence())));
    }

    /**
     * retrieve book context cache
     *
     * @return book cache
     */
    @NonNull
    protected BookCache getCache() {
        // Every cache use in this class goes through this method, so a subclass returning another
        // cache changes them all.
        return cache;
    }

    @NonNull
    private EncryptedBook loadBook(final Author key, final long sequence) {
        // Only the author and format checks of loadBookObject apply here, with no status check.
        return loadBookObject(key, sequence);
    }

    @NonNull
    private EncryptedBook editBook(final Author key, final long sequence) {
        final EncryptedBook book = loadBookObject(key, sequence);
        // Only statuses 0, 1, 101 and 200 can be edited; any other throws BookStatusException.
        if (0 != book.getStatus() && 1 != book.getStatus()
                && 200 != book.getStatus() && 101 != book.getStatus()) {
            throw new BookStatusException(sequence, book.getStatus());
        }

        // A book already at status 1 is returned without rewriting its file.
        if (1 != book.getStatus()) {
            // switch the book to status 1 and save it
            book.setStatus(1);
            try {
                // saveBook throws IOException without declaring it
                if (false) {
                    // The unreachable throw lets the catch of the checked IOException below
                    // compile, because saveBook can rethrow one through SneakyThrows.
                    throw (IOException) null;
                }
                // Saving with false leaves the cache alone; the call also adds the book's key to
                // the index.
                saveBook(book, false);
            } catch (final IOException e) {
                throw new BookException(sequence, "edit old book failed: save book status failed", e);
            }
        }

        return book;
    }

    @NonNull
    private EncryptedBook loadBookObject(final Author key, final long sequence) {
        final EncryptedBook book;
        try {
            book = loadBookFile(sequence);
        } catch (final Exception e) {
            LogUtil.error("BookContextFactory", "load book object failed: " + sequence, e);
            throw new BookException(sequence, "load book object failed: " + sequence, e);
        }

        // The file's author must equal the sequence of the author passed in.
        if (book.getAuthor() != key.getSequence()) {
            throw new AuthorMismatchException(sequence, book.getAuthor(), key.getSequence());
        }

        if (book.getFormatVersion() != getOwner().getId()) {
            throw new UnsupportedBookFormatException(book);
        }

        return book;
    }

    @NonNull
    protected abstract BookAccessor newContext(@NonNull final EncryptedBook book);

    @NonNull
    protected abstract BookAccessor newEditContext(@NonNull final EncryptedBook book);

    /**
     * book keys
     */
    public static class BookKey implements Serializable {

        /**
         * Id of the book file this key points to.
         */
        protected final long bookGid;
        /**
         * Groups all edits of one book; listBooks keeps one book per root.
         */
        protected final long rootGid;
        /**
         * Edit serial number used to pick the newest book per root.
         */
        protected final int editVersion;

        protected BookKey(final long bookGid, @NonNull final long[] histories, final int editVersion) {
            this.bookGid = bookGid;
            // The root is the last history entry, or the book's own id when there is no history.
            // Book 9 with history [8, 7] has root 7.
            this.rootGid = CollectionUtils.isEmpty(histories) ? bookGid : histories[histories.length - 1];
            this.editVersion = editVersion;
        }

        protected BookKey(final Book book) {
            this(book.getSequence(), book.getBookHistory(), book.getEditVersion().getSerialNumber());
        }

        protected BookKey(final long bookGid, final long rootGid, final int editVersion) {
            this.bookGid = bookGid;
            this.rootGid = rootGid;
            this.editVersion = editVersion;
        }

        @NonNull
        @Override
        public final String toString() {
            // Same text as BookKeyCodec.format, which listBooks relies on when joining keys.
            return rootGid + ":" + bookGid + ":" + editVersion;
        }
    }

    /**
     * book key serialize tool
     */
    private static class BookKeyCodec {

        public static String format(@NonNull final BookKey key) {
            return key.rootGid + ":" + key.bookGid + ":" + key.editVersion;
        }

        public static BookKey fromBook(final Book book) {
            return new BookKey(book);
        }

        public static BookKey parse(@NonNull final String key) {
            // Any parse failure, including fewer than three fields or a non-numeric field, yields
            // null, and extra fields are ignored. For example, 7:9:2 gives root 7, book 9, version
            // 2.
            final String[] split = key.split(":");
            try {
                final long rootGid = Long.parseLong(split[0]);
                final long bookGid = Long.parseLong(split[1]);
                final int version = Integer.parseInt(split[2]);
                return new BookKey(bookGid, rootGid, version);
            } catch (final Exception e) {
                return null;
            }
        }
    }

    /**
     * a cache for book accessors with different book seat id
     * each id holds either a normal or an editing accessor
     *
     * @see BookAccessor#getBook()
     * @see Book#getEditVersion()
     */
    protected class BookCache {

        /**
         * Keyed by book id with one entry per id, so an editing and a normal accessor never
         * coexist for the same id.
         */
        private final LongSparseArray<CacheEntry> entries = new LongSparseArray<>();

        /**
         * retrieve book from cache
         *
         * @param editing retrieve editing info or not
         * @param gid book file seat id
         * @return book object cached with same id of the book
         */
        @Nullable
        public final C getEntry(final boolean editing, final long gid) {
            final CacheEntry entry = entries.get(gid);
            if (null == entry) {
                return null;
            }
            // The entry's remote flag records the mode it was stored with; a mode mismatch returns
            // null.
            if (editing == entry.remote) {
                return entry.book;
            }
            return null;
        }

        /**
         * store book to cache
         *
         * @param editing retrieve editing info or not
         * @param gid book file seat id
         * @param book book object to be cached
         */
        public final void putEntry(final boolean editing, final long gid, @NonNull final C book) {
            final CacheEntry entry = entries.get(gid);
            // A normal put never displaces an editing entry, while an editing put replaces any
            // entry.
            if (null != entry && entry.remote && !editing) {
                return;
            }
            entries.put(gid, new CacheEntry(editing, book));
        }

        /**
         * remove book from cache
         *
         * @param gid book file seat id
         */
        public final void removeEntry(final long gid) {
            entries.remove(gid);
        }

        public void updateEnvironment(@NonNull final Author env) {
            for (int i = 0, len = entries.size(); i < len; i++) {
                // Every cached accessor, in either mode, receives the new author.
                entries.valueAt(i).book.onAuthorInfoChanged(env);
            }
        }

        /**
         * mark the book has been evicted
         *
         * @param gid the book file seat id
         */
        public void evictEntry(final long gid) {
            // With one entry per id, at most one of the two lookups matches, and that accessor is
            // both marked dirty and removed.
            final BookAccessor accessor = getEntry(false, gid);
            if (null != accessor) {
                accessor.markDirty();
                entries.remove(gid);
            }

            {
                final BookAccessor remoteAccessor = getEntry(true, gid);
                if (null != remoteAccessor) {
                    remoteAccessor.markDirty();
                    entries.remove(gid);
                }
            }
        }

        /**
         * local book accessor cache entry
         */
        private class CacheEntry {

            /**
             * True when the entry was stored in editing mode.
             */
            private final boolean remote;
            private final C book;

            CacheEntry(final boolean remote, @NonNull final C book) {
                this.remote = remote;
                this.book = book;
            }
        }
    }

}
