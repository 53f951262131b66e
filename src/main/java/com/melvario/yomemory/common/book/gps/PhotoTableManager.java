/*
 * Persists the photo items of a book and answers the photo queries the app needs. insert and the
 * update methods turn a PhotoBookItem and its ProviderLocation into column-to-value maps and hand
 * them to the inherited insertObject, updateObject and updateFields. Reads go the other way
 * through a PhotoMapper, which rebuilds a PhotoBookItem from a cursor row. Lookups by key or time
 * run through TableManager.Querier; the relation-aware queries build select objects that test
 * OrmTable rows and pass them to listByFilter, or, for counting, render them to SQL for rawQuery.
 * Each mapper is created from getBook() at query time, so a book must be bound before any read.
 */
package com.melvario.yomemory.common.book.gps;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.CursorReader;
import org.melvario.db.DatabaseException;
import org.melvario.db.OrmTable;
import org.melvario.db.TableCallbacks;
import org.melvario.db.TableCallbacks.Filter;
import org.melvario.db.TableCallbacks.ResultCallback;
import org.melvario.db.TableCallbacks.TableRef;
import org.melvario.db.TableDefinition;
import org.melvario.db.TableManager;
import org.melvario.a.query.Alias;
import org.melvario.a.query.Condition;
import org.melvario.a.query.ExistsQuery;
import org.melvario.a.query.Operator;
import org.melvario.a.query.SelectBase;
import org.melvario.a.query.SelectBase.SelectQuery;
import org.melvario.a.query.SelectBase.TableSelect;
import org.melvario.location.ProviderLocation;
import org.melvario.model.MapEntry;
import org.melvario.model.YoClass;
import org.melvario.util.LogUtil;

public class PhotoTableManager extends AbstractTableManager<PhotoTable, PhotoBookItem> implements TableCallbacks {

    public PhotoTableManager() {
        super(PhotoTable.INSTANCE);
    }


    /**
     * Row reader for the photo table: the map it receives gives the cursor position of each
     * ColumnDef, so fields are fetched by column definition rather than by a fixed index.
     */
    public static class PhotoMapper extends CursorReader.ListReader {

        /**
         * Source of the sequence stamped on every item this mapper builds.
         */
        private final EncryptedBook book;

        public PhotoMapper(@NonNull EncryptedBook book) {
            super(PhotoTable.INSTANCE);
            this.book = book;
        }

        @Override
        @NonNull
        @SuppressWarnings("unchecked")
        public Object readItem(@NonNull  @SuppressWarnings("rawtypes") Map table, @NonNull Cursor cursor) {
            return toPhoto(table, cursor);
        }

        @SuppressWarnings({"MagicNumber"})
        @NonNull
        public PhotoBookItem toPhoto(@NonNull Map<ColumnDef, Integer> table, @NonNull Cursor cursor) {

            long authorGid = cursor.getLong(table.get(BaseObjectTable.authorGid));
            long pid = cursor.getLong(table.get(TableDefinition.ID_COLUMN));
            long gid = cursor.getLong(table.get(BaseObjectTable.objGid));

            long date = cursor.getLong(table.get(PhotoTable.locTime));
            double lat = cursor.getDouble(table.get(PhotoTable.locLat));
            double lon = cursor.getDouble(table.get(PhotoTable.locLon));
            double alt = cursor.getDouble(table.get(PhotoTable.locAlt));

            // The constructor takes author gid, book sequence, object gid and row id in that
            // order; gid and pid are both long, so swapping them would still compile.
            PhotoBookItem item = new PhotoBookItem(authorGid, book.getSequence(), gid, pid);
            item.setSourceFile(cursor.getString(table.get(PhotoTable.sourceFile)));
            item.setWidth(cursor.getInt(table.get(PhotoTable.photoWidth)));
            item.setHeight(cursor.getInt(table.get(PhotoTable.photoHeight)));
            item.setDescription(cursor.getString(table.get(PhotoTable.photoDesc)));
            item.setLocation(new ProviderLocation(date, lat, lon, alt));
            return item;
        }
    }

    @NonNull
    @Override
    protected CursorReader.ListReader getQuery() {
        return newPhotoMapper();
    }

    @NonNull
    protected PhotoMapper newPhotoMapper() {
        BookContext bookContext = getBook();
        return new PhotoMapper(bookContext.getMeta());
    }

    /**
     * Writes the photo fields and the location from item.getSource() into a new row through
     * insertObject and returns its result; getSource() must not be null, since its getters are
     * called unconditionally.
     */
    public long insert(@NonNull PhotoBookItem item) {
        ProviderLocation location = item.getSource();
        Map<ColumnDef, Object> table = new HashMap<>();
        table.put(PhotoTable.sourceFile, item.getSourceFile());
        table.put(PhotoTable.photoWidth, item.getWidth());
        table.put(PhotoTable.photoHeight, item.getHeight());
        table.put(PhotoTable.photoDesc, item.getDescription());

        table.put(PhotoTable.locTime, location.getTime());
        table.put(PhotoTable.locLat, location.getLatitude());
        table.put(PhotoTable.locLon, location.getLongitude());
        table.put(PhotoTable.locAlt, location.getAltitude());

        return insertObject(item, table);
    }

    /**
     * Rewrites only the four location columns from item.getSource(); size, description and source
     * file stay as stored.
     */
    public boolean updateLocation(@NonNull PhotoBookItem item) {
        ProviderLocation location = item.getSource();
        Map<ColumnDef, Object> table = new HashMap<>();
        table.put(PhotoTable.locTime, location.getTime());
        table.put(PhotoTable.locLat, location.getLatitude());
        table.put(PhotoTable.locLon, location.getLongitude());
        table.put(PhotoTable.locAlt, location.getAltitude());
        return updateObject(item, table);
    }

    /**
     * Updates only the description column, with item.getDescription().
     */
    public boolean updateName(@NonNull PhotoBookItem item) {
        return updateFields(item, new MapEntry[]{MapEntry.of(PhotoTable.photoDesc, item.getDescription())});
    }

    /**
     * Looks up a photo whose source file equals key exactly. A failed query is logged and reported
     * as null, the same as no match, and when several rows match, the first one in the returned
     * list wins.
     */
    public PhotoBookItem findByKey(@NonNull String key) {
        List photos;
        try {
            photos = new TableManager.Querier().select(this, newPhotoMapper(),
                    new Condition(PhotoTable.sourceFile, key)
            );
        } catch (Exception e) {
            LogUtil.warn("PhotoTableManager", "query photo failed", e);
            return null;
        }
        if (photos.size() <= 0) {
            return null;
        }
        return (PhotoBookItem) photos.get(0);
    }

    @NonNull
    public List<PhotoBookItem> queryByTimeRange(long begin, long end) {
        if (begin > end) {
            throw new IllegalArgumentException("invalid time period, begin > end: " + begin + " > " + end);
        }
        TableManager.Querier querier = new TableManager.Querier();
        return querier.select(this, newPhotoMapper(),
                new Condition(PhotoTable.locTime, Operator.LARGER_OR_EQUAL, begin),
                new Condition(PhotoTable.locTime, Operator.SMALLER_OR_EQUAL, end));
    }

    /**
     * Same inclusive range, but ordered by location time and limited to the unused photos: those
     * that appear as the B side of no relation row with B type PHOTO. Any failure is logged and
     * rethrown as DatabaseException.
     */
    @NonNull
    public List<PhotoBookItem> queryByTimeRangeSorted(long begin, long end) {
        // The range check sits outside the try, so the IllegalArgumentException reaches the caller
        // as is instead of being wrapped in DatabaseException.
        if (begin > end) {
            throw new IllegalArgumentException("invalid time period, begin > end: " + begin + " > " + end);
        }
        try {
            // Negated subquery (setPositive false) on the relation table, joined to the photo row
            // through objBId; the outer select keeps a photo only when no matching relation row
            // exists.
            final ExistsQuery existsQuery = new ExistsQuery(OrmTable.INSTANCE)
                    .setPositive(false)
                    .whereEquals(OrmTable.objBTypeColumn, ObjectType.PHOTO.getCode())
                    .addJoin(PhotoTable.INSTANCE, PhotoTable.ID_COLUMN, OrmTable.INSTANCE, OrmTable.objBId);
            SelectBase query = new TableSelect(PhotoTable.INSTANCE)
                    .whereCompare(PhotoTable.locTime, Operator.LARGER_OR_EQUAL, begin)
                    .whereCompare(PhotoTable.locTime, Operator.SMALLER_OR_EQUAL, end)
                    .where(existsQuery)
                    .orderBy(PhotoTable.locTime);

            return listByFilter(query);

        } catch(Exception e) {
            LogUtil.warn("PhotoTableManager", "query photo data failed", e);
            throw new DatabaseException("query photo data failed", e);
        }
    }

    public boolean delete(@NonNull PhotoBookItem photo) {
        // Deletes by the id of the wrapped object, so photo.getObject() must be non-null.
        return deleteObjectById(photo.getObject().getId());
    }

    /**
     * Finds photos whose description contains name and keeps those the optional filter accepts.
     * Returns them under the single key of ObjectType.PHOTO's code; that key is present even when
     * the list is empty.
     */
    @NonNull
    public Map<String, List<TableRef>> searchByName(@NonNull String name,
                                                   @Nullable Filter filter,
                                                   @Nullable ResultCallback callback) {
        // Wrapping name in % on both sides makes it a substring match, so "sea" matches "seaside"
        // and "by the sea"; any % or _ inside name keeps its LIKE meaning.
        TableSelect searchPhoto = new TableSelect(PhotoTable.INSTANCE).whereCompare(PhotoTable.photoDesc, Operator.LIKE, "%" + name + "%");
        try {
            List<PhotoBookItem> entries = listByFilter(searchPhoto);
            List<TableRef> refs = new ArrayList<>(entries.size());
            for (PhotoBookItem entry : entries) {
                // A null filter lets every entry through.
                if (null != filter) {
                    if (!filter.accepts(entry)) {
                        continue;
                    }
                }
                refs.add(new TableRef(entry));
            }
            Map<String, List<TableRef>> result = new HashMap<>();
            result.put(ObjectType.PHOTO.getCode(), refs);
            return result;
        } catch (Exception e) {
            // Any failure, including one thrown by filter.accepts, is logged and rethrown as
            // DatabaseException.
            LogUtil.warn("PhotoTableManager", "query photo data failed", e);
            throw new DatabaseException("query photo data failed", e);
        }
    }

    @NonNull
    public List<PhotoBookItem> queryByFilter(@NonNull YoClass bClass) {
        SelectBase select;
        if (YoClass.NULL != bClass) {
            SelectQuery selectQuery = new SelectQuery();
            selectQuery.appendColumn(PhotoTable.INSTANCE)
                    .join(PhotoTable.INSTANCE, PhotoTable.ID_COLUMN, OrmTable.INSTANCE, OrmTable.objAId)
                    .whereEquals(OrmTable.INSTANCE, OrmTable.objATypeColumn, ObjectType.PHOTO.getCode())
                    .whereEquals(OrmTable.INSTANCE, OrmTable.objBTypeColumn, bClass.getCode());
            select = selectQuery;
        } else {
            ExistsQuery existsQuery = new ExistsQuery(OrmTable.INSTANCE);
            existsQuery.setPositive(false);
            existsQuery.whereEquals(OrmTable.objATypeColumn, ObjectType.PHOTO.getCode());
            existsQuery.addJoin(PhotoTable.INSTANCE, PhotoTable.ID_COLUMN, OrmTable.INSTANCE, OrmTable.objAId);

            select = new TableSelect(table).where(existsQuery);
        }
        return listByFilter(select);
    }

    @NonNull
    public Integer countByFilter(@NonNull YoClass bClass) {
        SelectBase select;
        if (YoClass.NULL != bClass) {
            select = new SelectQuery()
                    .appendRaw(new Alias("COUNT(1)"))
                    .join(PhotoTable.INSTANCE, PhotoTable.ID_COLUMN, OrmTable.INSTANCE, OrmTable.objAId)
                    .whereEquals(OrmTable.INSTANCE, OrmTable.objATypeColumn, ObjectType.PHOTO.getCode())
                    .whereEquals(OrmTable.INSTANCE, OrmTable.objBTypeColumn, bClass.getCode());

        } else {
            ExistsQuery existsQuery = new ExistsQuery(OrmTable.INSTANCE);
            existsQuery.setPositive(false);
            existsQuery.whereEquals(OrmTable.objATypeColumn, ObjectType.PHOTO.getCode());
            existsQuery.addJoin(PhotoTable.INSTANCE, PhotoTable.ID_COLUMN, OrmTable.INSTANCE, OrmTable.objAId);

            select = new TableSelect(table).appendRaw(new Alias("COUNT(1)")).where(existsQuery);
        }
        // The SQL is rendered before the try so the failure message can include the exact query
        // text.
        final String query = select.sql();
        Cursor cursor = null;
        try {
            cursor = getBook().rawQuery(query, (String[]) null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } catch (Exception e) {
            String message = "query photo count failed: " + query;
            LogUtil.warn("PhotoTableManager", message, e);
            throw new DatabaseException(message, e);
        } finally {
            // cursor stays null when rawQuery throws, hence the null check; the isClosed check
            // avoids closing it twice.
            if (null != cursor) {
                if(!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

}
