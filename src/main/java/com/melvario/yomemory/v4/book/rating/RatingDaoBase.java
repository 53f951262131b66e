/*
 * Base for the rating DAOs. Every database role the table manager asks for, the book, the SQLite
 * helper and the database, is answered with the one BookDbManager that the base class holds as the
 * book.
 */
package com.melvario.yomemory.v4.book.rating;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.gps.AbstractTableManager;
import com.melvario.yomemory.v4.book.config.BookDbManager;

import org.melvario.db.DatabaseManager;
import org.melvario.db.SqliteHelper;

public abstract class RatingDaoBase<TABLE extends RatingTable>
        extends AbstractTableManager<TABLE, RatingAttr> {
    @NonNull
    public BookDbManager getBookDb() {
        // The cast requires the manager's book to be a BookDbManager; any other context throws
        // ClassCastException.
        return (BookDbManager) super.getBook();
    }

    @NonNull
    @Override
    public BookContext getBook() {
        return getBookDb();
    }

    @NonNull
    @Override
    public SqliteHelper getSqliteHelper() {
        return getBookDb();
    }

    @NonNull
    @Override
    public DatabaseManager getDatabase() {
        return getBookDb();
    }

    protected RatingDaoBase(TABLE table) {
        super(table);
    }
}
