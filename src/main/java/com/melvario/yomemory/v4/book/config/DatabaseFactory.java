/*
 * Singleton database cache for version 4 books. createDatabase creates a new BookDbManager for
 * each request the base cache passes on, and getDbVersion reports 4.
 */
package com.melvario.yomemory.v4.book.config;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookDbCache;

public class DatabaseFactory extends BookDbCache<BookFactory, BookDbManager> {

    private static DatabaseFactory instance;

    private DatabaseFactory(@NonNull BookFactory bookFactory) {
        super(bookFactory);
    }

    /**
     * The first call fixes the BookFactory, and later arguments are ignored; synchronization
     * prevents two instances.
     */
    static synchronized DatabaseFactory getInstance(
            @NonNull BookFactory bookFactory) {
        if (null == instance) {
            instance = new DatabaseFactory(bookFactory);
        }
        return instance;
    }

    @Override
    protected BookDbManager createDatabase(
            BookFactory bookFactory, @NonNull EncryptedBook book, boolean editable) {
        return new BookDbManager(bookFactory, book, editable);
    }

    @Override
    public int getDbVersion() {
        return 4;
    }

    @NonNull
    @Override
    public String getName() {
        return "DatabaseFactoryV4";
    }
}
