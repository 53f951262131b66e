/*
 * Version 4 database manager. It opens the book database through BookDbHelper, hands the base
 * class the route and rating table managers added in this version, exposes route and track addons
 * as indexes, and maps the rating and route object types to their tables both when listing entries
 * and when looking up a store by type code.
 */
package com.melvario.yomemory.v4.book.config;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.addon.RouteAddon;
import com.melvario.yomemory.common.addon.TrackAddon;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.gps.RouteDataTableManager;
import com.melvario.yomemory.common.book.gps.RouteObjTableManager;
import com.melvario.yomemory.v4.book.rating.RatingAttrDao;
import com.melvario.yomemory.v4.book.rating.RatingDao;

import org.melvario.db.EditObjectHelper;
import org.melvario.db.ObjectQueryTable;
import org.melvario.model.ClassManager;
import org.melvario.model.Pair;
import org.melvario.addon.SimpleAddon;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class BookDbManager extends com.melvario.yomemory.v3.book.page.BookDbManager {

    @NonNull
    private static SQLiteDatabase openDatabase(@NonNull EncryptedBook book, boolean editable) {
        final BookDbHelper helper = BookDbHelper.createForBook(book);
        // Example: viewing (editable false) a book with sequence 5 opens it readable; viewing a
        // book with sequence 1 still opens it writable, in line with the helper allowing creation
        // for sequences of 1 or less.
        final boolean readOnlyDB = !editable && 1L < book.getSequence();
        return readOnlyDB ? helper.getReadableDatabase() : helper.getWritableDatabase();
    }

    protected BookDbManager(@NonNull BookFactory bookFactory, @NonNull EncryptedBook book,
                         boolean editable) {
        // These are the same table manager classes that getTable is later called with in this
        // class.
        super(bookFactory, book, openDatabase(book, editable), editable,
                CollectionUtils.appendAll(new ArrayList()
                        , RouteObjTableManager.class
                        , RouteDataTableManager.class
                        , RatingDao.class
                        , RatingAttrDao.class
                ));
    }

    @Override
    protected void setSchema(@NonNull ClassManager classManager) {
        super.setSchema(classManager);
    }

    @Nullable
    @Override
    public SimpleAddon[] getIndexes() {
        // A new array and new addons are built on every call, each bound to the current class
        // manager and the book's sequence.
        return new SimpleAddon[]{
                new RouteAddon(getClassManager(), getMeta().getSequence()),
                new TrackAddon(getClassManager(), getMeta().getSequence())
        };
    }

    @NonNull
    @Override
    public List<Pair<ObjectType, EditObjectHelper>> listBookEntries() {
        // Entries are appended to the list returned by the base class; RatingDao and RatingAttrDao
        // are both listed under the RATING type.
        List mappings = super.listBookEntries();
        mappings.add(new Pair(ObjectType.RATING, getTable(RatingDao.class)));
        mappings.add(new Pair(ObjectType.RATING, getTable(RatingAttrDao.class)));
        mappings.add(new Pair(ObjectType.ROUTE, getTable(RouteObjTableManager.class)));
        return mappings;
    }

    @Nullable
    @Override
    public ObjectQueryTable getStore(@NonNull String objectTypeCode) {
        // RATING is matched with equals and ROUTE with equalsLoosely; a RATING lookup returns only
        // RatingDao. Any other code goes to the base lookup.
        if (ObjectType.RATING.getCode().equals(objectTypeCode)) {
            return getTable(RatingDao.class);
        } else if (ObjectUtils.equalsLoosely(ObjectType.ROUTE.getCode(), objectTypeCode)) {
            return getTable(RouteObjTableManager.class);
        }
        return super.getStore(objectTypeCode);
    }

    @NonNull
    @Override
    public String getName() {
        return "BookDbManagerV4";
    }
}
