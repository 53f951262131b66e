/*
 * Opens the SQLite database of a version 4 book. createForBook rejects any other format version,
 * takes the file path from BookFileUtil, and allows the database to be created only when the
 * book's sequence is 1 or less. onDatabaseOpened does nothing unless the inherited initialBook
 * flag is set, and then runs the base handling while logging, not propagating, any SQLException.
 */
package com.melvario.yomemory.v4.book.config;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.v3.book.page.DatabaseHelper;

import org.melvario.util.LogUtil;

/**
 * Database helper for books of version 4.
 */
class BookDbHelper extends DatabaseHelper {

    private BookDbHelper(@NonNull EncryptedBook book, @NonNull String name,
                         int version, boolean allowCreate) {
        super(book, name, version, allowCreate);
    }

    static BookDbHelper createForBook(@NonNull EncryptedBook book) {
        final int ver = book.getFormatVersion();
        final long id = book.getSequence();
        switch (ver) {
            case 4:
                break;
            default:
                throw new UnsupportedBookFormatException(book);
        }
        final String path = BookFileUtil.getBookDbPath(book);
        // Example: sequence 1 gives allowCreate true, while sequence 2 gives false, so the helper
        // is then limited to an existing database file.
        final boolean allowCreate = 1L >= id;
        return new BookDbHelper(book, path, ver, allowCreate);
    }

    @Override
    protected void onDatabaseOpened(SQLiteDatabase db) {
        if (!initialBook) {
            return;
        }

        try {
            // An SQLException from the base handling is logged and swallowed, so the open still
            // hands back the database.
            super.onDatabaseOpened(db);
        } catch (SQLException e) {
            LogUtil.error("BookDbHelperV4", "onCreate(db) failed", e);
        }
    }
}
