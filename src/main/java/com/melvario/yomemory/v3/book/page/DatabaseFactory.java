/*
 * Opens and caches version 3 book databases through the shared BookDbCache, with one instance per
 * process. Each new database is a BookDbManager built with an empty extra table list.
 */
package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookDbCache;

import org.melvario.db.TableManager;

import java.util.ArrayList;
import java.util.List;

public class DatabaseFactory extends BookDbCache<BookFactoryV3, BookDbManager> {

    private static DatabaseFactory instance = null;

    private DatabaseFactory(@NonNull final BookFactoryV3 bookDbFactory) {
        super(bookDbFactory);
    }

    /**
     * Synchronized lazy singleton; the factory passed on the first call is kept and later
     * arguments are ignored.
     */
    static synchronized DatabaseFactory getInstance(@NonNull final BookFactoryV3 bookDbFactory) {
        if (instance == null) {
            instance = new DatabaseFactory(bookDbFactory);
        }
        return instance;
    }

    @Override
    protected BookDbManager createDatabase(final BookFactoryV3 bookDbFactory,
            @NonNull final EncryptedBook book, final boolean readonly) {
        // Starts empty because BookDbManager appends every table manager it needs itself.
        final List<Class<TableManager>> tableClasses = new ArrayList<>();
        return new BookDbManager(bookDbFactory, book, readonly, tableClasses);
    }

    @Override
    public int getDbVersion() {
        return 3;
    }

    @NonNull
    @Override
    public String getName() {
        return "DatabaseFactoryV3";
    }

}
