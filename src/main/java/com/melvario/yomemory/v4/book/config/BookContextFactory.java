/*
 * Process-wide singleton that opens version 4 book contexts for viewing or editing. Both paths
 * reject a book whose format version differs from the owner's id. They then take the owner's
 * database provider, read-only for viewing and writable for editing, and build a BookContext
 * through create. On any exception they log it, evict the book from the database cache and rethrow
 * it.
 */
package com.melvario.yomemory.v4.book.config;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;

import org.melvario.util.LogUtil;

public class BookContextFactory
        extends com.melvario.yomemory.v3.book.page.BookContextFactory<
        BookContext, BookFactory> {

    private static BookContextFactory instance;

    private BookContextFactory(@NonNull BookFactory bookFactory) {
        super(bookFactory);
    }

    /**
     * The first call fixes the BookFactory; later calls ignore their argument and return the same
     * instance. Synchronization keeps two threads from creating two instances.
     */
    static synchronized BookContextFactory getInstance(
            @NonNull BookFactory bookFactory) {
        if (null == instance) {
            instance = new BookContextFactory(bookFactory);
        }
        return instance;
    }

    @NonNull
    @Override
    protected BookAccessor newContext(@NonNull EncryptedBook book) {
        if (getOwner().getId() != book.getFormatVersion()) {
            throw new UnsupportedBookFormatException(book);
        }

        // The cast matches BookFactory.getProvider, which returns the version 4 DatabaseFactory.
        final DatabaseFactory database =
                (DatabaseFactory) getOwner().getProvider();
        try {
            return BookContext.create(this, book, loadBookConfig(book),
                    database.getReadOnly(book), false);
        } catch (final Exception e) {
            LogUtil.error("BookContextFactoryV4", "view book failed: " + book, e);
            // Evicting drops the database cached for this book, so a later attempt does not reuse
            // the handle from the failed open.
            database.evict(book);
            // The same exception is rethrown after cleanup, so callers still see the original
            // failure.
            throw e;
        }
    }

    @NonNull
    @Override
    protected BookAccessor newEditContext(@NonNull EncryptedBook book) {
        // Same format check as newContext; an edit context is never opened on a book of another
        // version.
        if (getOwner().getId() != book.getFormatVersion()) {
            throw new UnsupportedBookFormatException(book);
        }

        final DatabaseFactory database =
                (DatabaseFactory) getOwner().getProvider();
        try {
            return BookContext.create(this, book, loadBookConfig(book),
                    database.getWritable(book), true);
        } catch (final Exception e) {
            LogUtil.error("BookContextFactoryV4", "edit book failed: " + book, e);
            database.evict(book);
            throw e;
        }
    }

    @NonNull
    @Override
    public String getName() {
        return "BookContextFactoryV4";
    }
}
