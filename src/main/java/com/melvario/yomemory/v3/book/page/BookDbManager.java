/*
 * Manages the SQLite database of one version 3 book on top of the shared BookContext. The
 * constructor opens the database file and appends the fixed table managers to whatever list the
 * caller passes. After a schema is set, release runs createTables. That method makes sure the
 * fixed tables exist, refreshes, and then loads addon tables and dynamic classes. Rating objects
 * are routed to RatingDao both in store lookup and in the listed book entries. Closing an open
 * manager also evicts it from the factory's cache.
 */
package com.melvario.yomemory.v3.book.page;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.gps.PageTableManager;
import com.melvario.yomemory.common.database.ObjectFavoriteTable;
import com.melvario.yomemory.common.database.SearchFavoriteTable;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.v2.book.pagestore.BookPageDao;
import com.melvario.yomemory.v2.book.rating.RatingDao;

import org.melvario.db.DatabaseException;
import org.melvario.db.EditObjectHelper;
import org.melvario.db.ObjectQueryTable;
import org.melvario.db.OmhTable;
import org.melvario.db.OmhTableHelper;
import org.melvario.db.OrmTable;
import org.melvario.db.TableManager;
import org.melvario.dynamic.AddonConfigTable;
import org.melvario.dynamic.AddonConfigTableManager;
import org.melvario.dynamic.AddonDefineTable;
import org.melvario.dynamic.AddonTableManager;
import org.melvario.dynamic.ClassTableManager;
import org.melvario.model.ClassManager;
import org.melvario.model.Pair;
import org.melvario.util.CollectionUtils;

import java.util.List;

public class BookDbManager extends BookContext {

    @Override
    @NonNull
    public PageTableManager getPageBook() {
        return getMarkerTable();
    }

    /**
     * Opens the file first. The readonly flag is passed both as openDatabase's override argument
     * and as the manager's own readonly state.
     */
    BookDbManager(@NonNull final BookFactoryV3 bookDbFactory, @NonNull final EncryptedBook book,
            final boolean readonly, @NonNull final List<Class<TableManager>> list) {
        this(bookDbFactory, book, openDatabase(book, readonly), readonly, list);
    }

    protected BookDbManager(@NonNull final BookFactoryV3 bookDbFactory,
            @NonNull final EncryptedBook book, @NonNull final SQLiteDatabase database,
            final boolean readonly, @NonNull final List<Class<TableManager>> list) {
        // The caller's list is extended with the addon, OMH, page and rating managers, so
        // DatabaseFactory can pass an empty list and still get all of them.
        super(bookDbFactory, book, database, readonly, CollectionUtils
                .appendAll(list, OmhTableHelper.class, AddonTableManager.class,
                        AddonConfigTableManager.class, com.melvario.yomemory.v3.book.table.PageTableManager.class,
                        RatingDao.class));
    }

    @NonNull
    private static SQLiteDatabase openDatabase(@NonNull final EncryptedBook book,
            final boolean override) {
        final DatabaseHelper dbHelper = DatabaseHelper.openFor(book);

        // With override false and sequence 5, 1 < 5 makes readOnly true. Sequence 1 or an override
        // of true gives false, and the writable handle is taken.
        final boolean readOnly = !override && 1L < book.getSequence();
        return readOnly ? dbHelper.getReadableDatabase() : dbHelper.getWritableDatabase();
    }

    @Override
    protected void setSchema(@NonNull final ClassManager schema) {
        // The tables are created only after the base class has stored the schema, so createTables
        // works against the new schema.
        super.setSchema(schema);
        release();
    }

    @Override
    public void release() {
        // Any failure becomes a DatabaseException that names the book sequence.
        try {
            createTables();
        } catch (final Exception e) {
            throw new DatabaseException("init book database failed: " + getMeta().getSequence(), e);
        }
    }

    @Override
    @Nullable
    public ObjectQueryTable getStore(@NonNull final String objectTable) {
        // Rating objects live in RatingDao rather than in a table the base class knows by name;
        // every other code goes to the base lookup, which may return null.
        if (ObjectType.RATING.getCode().equals(objectTable)) {
            return getTable(RatingDao.class);
        }
        return super.getStore(objectTable);
    }

    @NonNull
    public <TM extends TableManager> TM createTable(@NonNull final Class<TM> clazz) {
        // Only BookPageDao can be made this way, and any other class throws
        // IllegalArgumentException. Each call builds a new instance, and accept binds it to this
        // manager before it is returned.
        if (BookPageDao.class == clazz) {
            final TM table = (TM) new BookPageDao();
            table.accept(this);
            return table;
        } else {
            throw new IllegalArgumentException("table cannot be update: " + clazz.getName());
        }
    }

    @NonNull
    @Override
    public List<Pair<ObjectType, EditObjectHelper>> listBookEntries() {
        final List<Pair<ObjectType, EditObjectHelper>> list = super.listBookEntries();
        // Adds the rating entry after the base list, so callers that go through entries also reach
        // RatingDao.
        list.add(new Pair(ObjectType.RATING, getTable(RatingDao.class)));
        return list;
    }

    @NonNull
    public com.melvario.yomemory.v3.book.table.PageTableManager getMarkerTable() {
        return getTable(com.melvario.yomemory.v3.book.table.PageTableManager.class);
    }

    @Override
    public void close() {
        // The check makes a second close do nothing, so the book is evicted from the cache only
        // once and the next request opens a new manager.
        if (isOpen()) {
            super.close();
            getFactory().getProvider().evict(getMeta());
        }
    }

    protected void createTables() {
        createTableIfMissing(AddonDefineTable.INSTANCE);
        createTableIfMissing(AddonConfigTable.INSTANCE);
        createTableIfMissing(OmhTable.INSTANCE);
        createTableIfMissing(OrmTable.INSTANCE);
        createTableIfMissing(SearchFavoriteTable.INSTANCE);
        createTableIfMissing(ObjectFavoriteTable.INSTANCE);

        // The refresh and the addon and class loads run only after every fixed table is ensured,
        // so the loads find those tables in place.
        refresh(true);
        getTable(AddonTableManager.class).loadAddonTables();
        getTable(ClassTableManager.class).loadDynamicClasses();
    }

    @NonNull
    @Override
    public String getName() {
        return "BookDbManagerV3";
    }

}
