/*
 * Builds view and edit contexts for version 3 books, and reads and writes each book's
 * book_config.json. Both context paths reject any book whose format version differs from the
 * owning factory's id. Each takes a read-only or writable database from the owner's
 * DatabaseFactory and loads the settings file, then calls BookContext.create. When anything in
 * that fails, the error is logged, the book's cached database is evicted and the exception is
 * thrown again. One instance is shared process-wide.
 */
package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.exception.BookOpenException;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.style.BookSettings;

import org.melvario.cache.FileUtils;
import org.melvario.util.LogUtil;

import java.io.File;
import java.io.IOException;

public class BookContextFactory<BC extends BookContext, BFD extends BookFactoryV3>
        extends com.melvario.yomemory.common.book.context.BookContextFactory<BC, BFD> {

    /**
     * Lazily created by getInstance and never reset.
     */
    private static BookContextFactory instance = null;

    protected BookContextFactory(@NonNull final BFD book) {
        super(book);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The factory passed on
     * the first call is kept, and later arguments are ignored.
     */
    static synchronized BookContextFactory getInstance(
            @NonNull final BookFactoryV3 bookFactoryV3) {
        if (instance == null) {
            instance = new BookContextFactory<>(bookFactoryV3);
        }
        return instance;
    }

    @Override
    @NonNull
    protected BookAccessor newContext(@NonNull final EncryptedBook book) {
        // For example, a book with format version 2 under the version 3 owner (id 3) fails here,
        // before any database is opened.
        if (getOwner().getId() != book.getFormatVersion()) {
            throw new UnsupportedBookFormatException(book);
        }
        // The cast holds because BookFactoryV3.getProvider returns a DatabaseFactory.
        final DatabaseFactory dbFactory = (DatabaseFactory) getOwner().getProvider();
        try {
            return BookContext.create(this, book, loadBookConfig(book), dbFactory.getReadOnly(book),
                    false);
        } catch (final Exception e) {
            LogUtil.error("BookContextFactoryV3", "view book failed: " + book, e);
            // Evicting drops the cached database, so a later attempt opens it again instead of
            // reusing one that was left after a failed context build.
            dbFactory.evict(book);
            throw e;
        }
    }

    @Override
    @NonNull
    protected BookAccessor newEditContext(@NonNull final EncryptedBook book) {
        if (getOwner().getId() != book.getFormatVersion()) {
            throw new UnsupportedBookFormatException(book);
        }
        final DatabaseFactory dbFactory = (DatabaseFactory) getOwner().getProvider();
        try {
            return BookContext.create(this, book, loadBookConfig(book), dbFactory.getWritable(book),
                    true);
        } catch (final Exception e) {
            LogUtil.error("BookContextFactoryV3", "edit book failed: " + book, e);
            dbFactory.evict(book);
            throw e;
        }
    }

    /**
     * The file sits in the book's directory, which is resolved from the owner id and the book
     * sequence. Any read failure is wrapped in a BookOpenException that carries the sequence and
     * path, so a missing or unreadable file stops the context from being built.
     */
    protected BookSettings loadBookConfig(@NonNull final EncryptedBook book) {
        final String path = BookFileUtil.getBookPath(getOwner().getId(), book.getSequence())
                + File.separator + "book_config.json";
        try {
            return FileUtils.JsonFile.readJson(path, BookSettings.class);
        } catch (final Exception e) {
            throw new BookOpenException(book.getSequence(), "load book config failed: " + path, e);
        }
    }

    /**
     * A null config deletes the settings file and returns null. Otherwise the result of writeJson
     * is passed back, so the caller must check the returned value for an error, since nothing is
     * thrown here.
     */
    public IOException saveBookConfig(final EncryptedBook book, final BookSettings config) {
        final String path = BookFileUtil.getBookPath(getOwner().getId(), book.getSequence())
                + File.separator + "book_config.json";
        if (config == null) {
            FileUtils.deleteSafely(new File(path));
            return null;
        }
        return FileUtils.JsonFile.writeJson(path, config);
    }

    @NonNull
    @Override
    public String getName() {
        return "BookContextFactoryV3";
    }
}
