/*
 * Opens or creates the SQLite file for a format-2 book at the path BookFileUtil gives for it, and
 * holds one database handle for that book. open rejects any other format before touching the file,
 * and both getters return that same handle.
 */
package com.melvario.yomemory.v2.book.config;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;

class BookDatabaseOpener {

    private final EncryptedBook book;

    private String path;

    private int version;

    private final boolean readOnly;

    private SQLiteDatabase database;

    private BookDatabaseOpener(@NonNull EncryptedBook book, @NonNull String path, int version, boolean readOnly) {
        this.book = book;
        this.path = path;
        this.version = version;
        this.readOnly = readOnly;
        // The corruption handler throws only when the handle it receives is not open; an open
        // database passed to it is left as it is.
        this.database = SQLiteDatabase.openOrCreateDatabase(path, null, new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
                if (!dbObj.isOpen()) {
                    throw new RuntimeException("create or open database failed: " + path);
                }
            }
        });
    }

    public SQLiteDatabase getWritableDatabase() {
        return database;
    }

    public SQLiteDatabase getReadableDatabase() {
        return database;
    }

    static BookDatabaseOpener open(@NonNull EncryptedBook book) {

        int formatVersion = book.getFormatVersion();
        long sequence = book.getSequence();
        if (2 != formatVersion) {
            throw new UnsupportedBookFormatException(book);
        }
        String path = BookFileUtil.getBookDbPath(book);
        // The read-only flag is true for sequence 1 or lower; for example, sequence 3 gives false.
        return new BookDatabaseOpener(book, path, formatVersion, 1 >= sequence);
    }

}
