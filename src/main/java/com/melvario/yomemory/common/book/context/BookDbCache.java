/*
 * Caches one open database context per book, keyed by the book's sequence, in either a read-only
 * or a writable form. A request reuses the cached context only when it is still open and was
 * opened in the requested mode; otherwise a fresh one is created through the subclass, given a
 * schema for the subclass's database version, and cached in its place. The local author may never
 * obtain a writable context.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.exception.EmptyBookException;
import com.melvario.yomemory.common.database.Author;
import com.melvario.yomemory.common.database.AuthorSession;

import org.melvario.model.ClassManager;

public abstract class BookDbCache<BM extends BookType, DB extends BookContext> extends BookType.TypeHolder<BM> {

    protected BookDbCache(@NonNull BM owner) {
        super(owner);
    }

    /**
     * One context per book sequence; a book never holds a read-only and a writable context at the
     * same time.
     */
    private final LongSparseArray<DB> cache = new LongSparseArray<>();

    protected abstract int getDbVersion();

    protected abstract DB createDatabase(BM owner, @NonNull EncryptedBook book, boolean writable);

    public final DB getReadOnly(@NonNull EncryptedBook book) {
        return getOrCreate(book, false);
    }

    public final DB getWritable(@NonNull EncryptedBook book) {
        return getOrCreate(book, true);
    }

    /**
     * Closes the cached context if it is still open, then forgets it, so the next request reopens
     * the book.
     */
    public final void evict(@NonNull EncryptedBook book) {
        DB db = cache.get(book.getSequence());
        if (db != null && db.isOpen()) {
            db.close();
        }
        cache.remove(book.getSequence());
    }

    @NonNull
    protected DB getOrCreate(@NonNull EncryptedBook book, boolean writable) {
        Author author = AuthorSession.getInstance().getAuthor();
        // The local author may only read; asking it for a writable context throws
        // EmptyBookException before the cache is touched.
        if (Author.LOCAL.equals(author) && writable) {
            throw new EmptyBookException();
        }
        DB db = cache.get(book.getSequence());
        if (db != null) {
            if (db.isOpen() && db.isAutoCreate() == writable) {
                return db;
            } else {
                cache.remove(book.getSequence());
            }
        }
        db = createDatabase(getOwner(), book, writable);
        // Each new context gets the class schema for this cache's database version before anyone
        // else can receive it.
        db.setSchema(ClassManager.getInstance(getDbVersion(), db));
        cache.put(book.getSequence(), db);
        return db;
    }

}
