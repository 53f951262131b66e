/*
 * Caches and creates the database managers for format-2 books. BookDbCache handles the caching,
 * and this subclass supplies the format number and the manager constructor. One instance is shared
 * through obtain.
 */
package com.melvario.yomemory.v2.book.config;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookDbCache;

import java.util.ArrayList;

public class DatabaseFactoryV2 extends BookDbCache<BookModuleV2, BookDbManagerV2> {

    private static DatabaseFactoryV2 instance;

    private DatabaseFactoryV2(@NonNull BookModuleV2 booktype) {
        super(booktype);
    }

    /**
     * Lazily creates the shared cache under the class lock; the module given on the first call is
     * the one kept.
     */
    static synchronized DatabaseFactoryV2 obtain(@NonNull BookModuleV2 booktype) {
        if (instance == null) {
            instance = new DatabaseFactoryV2(booktype);
        }
        return instance;
    }

    @Override
    public int getDbVersion() {
        return 2;
    }

    @Override
    protected BookDbManagerV2 createDatabase(BookModuleV2 bookType,
                                             @NonNull EncryptedBook book,
                                             boolean writable) {

        // Starts with no extra tables. BookDbManagerV2 adds the page, rating and addon tables to this
        // mutable list.
        return new BookDbManagerV2(bookType, book, writable, new ArrayList<>());
    }

    @NonNull
    @Override
    public String getName() {
        return "DatabaseFactoryV2";
    }
}
