/*
 * Base for table managers that work inside one book: it reports the book as both its SQLite helper
 * and its database manager, and exposes the book's sequence as the book gid. Subclasses pass their
 * table definition to the constructor.
 */
package com.melvario.yomemory.common.book.gps;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.context.BookContext;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.DatabaseManager;
import org.melvario.db.EditObjectHelper;
import org.melvario.db.SqliteHelper;
import org.melvario.model.IdentifiedObject;

public abstract class AbstractTableManager<TBL extends BaseObjectTable, T extends IdentifiedObject>
        extends EditObjectHelper<TBL, T> {

    @NonNull
    @Override
    public SqliteHelper getSqliteHelper() {
        return getBook();
    }

    @NonNull
    @Override
    public DatabaseManager getDatabase() {
        return getBook();
    }

    protected AbstractTableManager(@NonNull TBL table) {
        super(table);
    }

    @NonNull
    public BookContext getBook() {
        // Calls the superclass getter rather than the override, because the override returns
        // getBook and would recurse; the helper held by the superclass must be a BookContext or
        // this cast throws.
        return (BookContext) super.getSqliteHelper();
    }

    public long getBookGid() {
        return getBook().getMeta().getSequence();
    }
}
