/*
 * Opens format-2 books as BookContextV2 instances, either read-only through viewBook or writable
 * through editBook, and the base hooks newContext and newEditContext delegate to these two. Both
 * paths reject a book whose format version differs from the owning module's id. They then fetch a
 * database manager from the module's DatabaseFactoryV2 and build the context on it. One factory
 * instance is shared process-wide through obtain.
 */
package com.melvario.yomemory.v2.book.config;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookContextFactory;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;

import org.melvario.util.LogUtil;

public class BookContextFactoryV2 extends BookContextFactory<BookContextV2, BookModuleV2> {

    private static BookContextFactoryV2 instance;

    private BookContextFactoryV2(@NonNull BookModuleV2 booktype) {
        super(booktype);
    }

    /**
     * Lazily creates the shared instance under the class lock; the module passed on the first call
     * is the one kept, and later arguments are ignored.
     */
    static synchronized BookContextFactoryV2 obtain(@NonNull BookModuleV2 booktype) {
        if (instance == null) {
            instance = new BookContextFactoryV2(booktype);
        }
        return instance;
    }

    @NonNull
    protected BookContextV2 viewBook(@NonNull EncryptedBook book) {
        if (getOwner().getId() != book.getFormatVersion()) {
            throw new UnsupportedBookFormatException(book);
        }
        BookModuleV2 booktype = BookModuleV2.getInstance();
        DatabaseFactoryV2 databaseFactory = booktype.getDatabaseFactory();

        try {
            return BookContextV2.create(this, book, databaseFactory.getReadOnly(book), false);
        } catch (Exception e) {
            LogUtil.error("BookContextFactoryV2", "view book failed: " + book, e);
            databaseFactory.evict(book);
            throw e;
        }
    }

    @Override
    @NonNull
    protected BookAccessor newContext(@NonNull EncryptedBook book) {
        return viewBook(book);
    }

    @NonNull
    protected BookContextV2 editBook(@NonNull EncryptedBook book) {
        if (getOwner().getId() != book.getFormatVersion()) {
            throw new UnsupportedBookFormatException(book);
        }
        BookModuleV2 booktype = BookModuleV2.getInstance();
        DatabaseFactoryV2 databaseFactory = booktype.getDatabaseFactory();

        try {
            BookDbManagerV2 dbManager = databaseFactory.getWritable(book);
            return BookContextV2.create(this, book, dbManager, true);
        } catch (Exception e) {
            LogUtil.error("BookContextFactoryV2", "edit book failed: " + book, e);
            databaseFactory.evict(book);
            throw e;
        }
    }

    @Override
    @NonNull
    protected BookAccessor newEditContext(@NonNull EncryptedBook book) {
        return editBook(book);
    }

    @NonNull
    @Override
    public String getName() {
        return "BookContextFactoryV2";
    }
}
