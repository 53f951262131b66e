/*
 * Wraps one format-2 book database and exposes its tables, adding page, rating and addon tables to
 * the base BookContext. After a schema is set, release reloads dynamic classes and refreshes the
 * context, turning any failure into a DatabaseException. Ratings are reachable both through
 * getStore with the rating code and as an extra entry in listBookEntries. Closing evicts the
 * manager from the module's DatabaseFactoryV2 cache so the book is reopened next time.
 */
package com.melvario.yomemory.v2.book.config;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.gps.PageTableManager;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.v2.book.pagestore.BookPageDao;
import com.melvario.yomemory.v2.book.rating.RatingDao;

import org.melvario.db.DatabaseException;
import org.melvario.db.EditObjectHelper;
import org.melvario.db.ObjectQueryTable;
import org.melvario.db.TableManager;
import org.melvario.dynamic.AddonTableManager;
import org.melvario.dynamic.ClassTableManager;
import org.melvario.model.ClassManager;
import org.melvario.model.Pair;
import org.melvario.util.CollectionUtils;

import java.util.List;

public class BookDbManagerV2 extends BookContext {

    protected BookDbManagerV2(@NonNull BookModuleV2 booktype,
                              @NonNull EncryptedBook book,
                              boolean writable,
                              @NonNull List<Class<TableManager>> extTables) {
        // The database must be opened before the super call because the base constructor takes the
        // handle, which is why openDatabase is static.
        super(
                booktype,
                book,
                openDatabase(book, writable),
                writable,
                CollectionUtils.appendAll(extTables, BookPageDao.class, RatingDao.class, AddonTableManager.class)
        );
    }

    @NonNull
    private static SQLiteDatabase openDatabase(@NonNull EncryptedBook book, boolean writable) {
        BookDatabaseOpener helper = BookDatabaseOpener.open(book);
        // Read-only callers get the readable handle only when the sequence exceeds 1; a sequence
        // of 0 or 1 falls through to the writable handle even for viewing.
        if (!writable && 1 < book.getSequence()) {
            return helper.getReadableDatabase();
        } else {
            return helper.getWritableDatabase();
        }
    }

    @Override
    protected void setSchema(@NonNull ClassManager classManager) {
        super.setSchema(classManager);
        // Reinitialises the database right after the new schema is in place, so the dynamic
        // classes and refreshed data follow it.
        release();
    }

    @Override
    public void release() {
        try {
            initDatabase();
        } catch (Exception ex) {
            throw new DatabaseException("init book database failed: " + getMeta().getSequence(), ex);
        }
    }

    @Override
    @Nullable
    public ObjectQueryTable getStore(@NonNull String code) {
        if (ObjectType.RATING.getCode().equals(code)) {
            return getTable(RatingDao.class);
        }
        return super.getStore(code);
    }

    @NonNull
    @Override
    public PageTableManager getPageBook() {
        return getBookStore();
    }

    @NonNull
    @Override
    public List<Pair<ObjectType, EditObjectHelper>> listBookEntries() {
        // Relies on the base returning a list that accepts add.
        List<Pair<ObjectType, EditObjectHelper>> entries = super.listBookEntries();
        entries.add(new Pair<ObjectType, EditObjectHelper>(ObjectType.RATING, getTable(RatingDao.class)));
        return entries;
    }

    @NonNull
    public BookPageDao getBookStore() {
        return getTable(BookPageDao.class);
    }

    @Override
    public void close() {
        // The isOpen check makes a second close a no-op, so the cache entry is evicted only once.
        if (isOpen()) {
            super.close();
            BookModuleV2.getInstance().getDatabaseFactory().evict(getMeta());
        }
    }

    private void initDatabase() {
        ClassTableManager classTableManager = getTable(ClassTableManager.class);
        classTableManager.loadDynamicClasses();
        refresh(true);
    }

    @NonNull
    @Override
    public String getName() {
        return "BookDbManagerV2";
    }

}
