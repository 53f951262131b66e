/*
 * Opens or creates the SQLite file of a version 3 book as soon as it is constructed and keeps the
 * single handle it gets. openFor accepts only format version 3. It resolves the file path from the
 * book and marks a book with sequence 1 or lower as the initial book. Both getters return that
 * same handle.
 */
package com.melvario.yomemory.v3.book.page;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;

public class DatabaseHelper {

    private final EncryptedBook book;
    private String path;
    private int version;
    protected final boolean initialBook;

    private SQLiteDatabase database;

    protected DatabaseHelper(@NonNull final EncryptedBook book, @NonNull final String path,
            final int version,
            final boolean initialBook) {
        this.book = book;
        this.path = path;
        this.version = version;
        this.initialBook = initialBook;
        // Opening happens in the constructor, so a helper never exists without a database handle.
        database = SQLiteDatabase.openOrCreateDatabase(this.path, null, new DatabaseErrorHandler() {
            @Override
            public void onCorruption(final SQLiteDatabase dbObj) {
                // A corruption report on a handle that is still open is ignored. If the handle is
                // closed, the report becomes a RuntimeException that names the path.
                if (dbObj.isOpen()) {
                    return;
                }
                throw new RuntimeException("create or open database failed: " + path);
            }
        });
        onDatabaseOpened(database);
    }

    static DatabaseHelper openFor(@NonNull final EncryptedBook book) {
        final int version = book.getFormatVersion();
        final long bookSequence = book.getSequence();

        // Any version other than 3 throws UnsupportedBookFormatException before a path is resolved
        // or a file is opened.
        switch (version) {
            case 3:
                break;
            default:
                throw new UnsupportedBookFormatException(book);
        }

        final String path = BookFileUtil.getBookDbPath(book);
        // Sequence 0 or 1 marks the initial book, and sequence 2 or more does not.
        return new DatabaseHelper(book, path, version, 1L >= bookSequence);
    }

    /**
     * Called from the constructor right after opening, before openFor returns the helper.
     */
    protected void onDatabaseOpened(final SQLiteDatabase dbObj) {
        if (!initialBook) {
            return;
        }
    }

    /**
     * Both getters return the same handle, so the read-only choice in BookDbManager does not
     * change which object it gets.
     */
    public SQLiteDatabase getWritableDatabase() {
        return database;
    }

    public SQLiteDatabase getReadableDatabase() {
        return database;
    }

}
