/*
 * Reads and writes object favorites in the object_favorite table on top of BaseRecordDao's insert
 * and query. addFavorite stores a new FavoriteRecord with delete_time zero, replacing any row that
 * clashes on the table's unique keys. updateDeleteTime marks or clears a soft delete by writing
 * the current time or zero into delete_time for the row matching book, object type and object id,
 * while removeFavorite deletes that row outright. isFavorite counts a row only while its
 * delete_time is zero or less, and ObjectFavoriteRowMapper rebuilds records from cursor columns.
 */
package com.melvario.yomemory.common.database;

import android.database.Cursor;
import android.database.SQLException;
import android.support.annotation.NonNull;

import java.util.Map;

import org.melvario.db.ColumnDef;
import org.melvario.db.CursorReader.ListReader;
import org.melvario.db.DatabaseException;
import org.melvario.db.DatabaseManager;
import org.melvario.a.query.Condition;
import org.melvario.a.query.Operator;
import org.melvario.a.query.UpdateStatement;
import org.melvario.model.ObjectKey;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.util.LogUtil;
import org.melvario.g.time.TimeUtil;

/**
 * db访问 for {@link ObjectFavoriteTable}
 *
 */
public class ObjectFavoriteDao extends
        BaseRecordDao<ObjectFavoriteTable, ObjectFavoriteTable.FavoriteRecord> {

    public ObjectFavoriteDao() {
        super(ObjectFavoriteTable.INSTANCE);
    }

    /**
     * Only the object columns are filled here, because BaseRecordDao.insert puts record_time
     * before calling this. delete_time is reset to 0 on every insert, so adding a soft-deleted
     * favorite again makes isFavorite report it once more.
     */
    @Override
    protected DatabaseException buildValues(
            final @NonNull ObjectFavoriteTable.FavoriteRecord search,
            final @NonNull Map<ColumnDef, Object> values) {
        values.put(ObjectFavoriteTable.BOOK_GID, search.getBookId());
        values.put(ObjectFavoriteTable.OBJ_GID, search.getSequence());
        values.put(ObjectFavoriteTable.OBJ_ID, search.getId());
        values.put(ObjectFavoriteTable.OBJ_TYPE, search.getType());
        values.put(ObjectFavoriteTable.DELETE_TIME, 0);
        return null;
    }

    @Override
    @NonNull
    protected ListReader<ObjectFavoriteTable.FavoriteRecord> newCursorMapper() {
        return createRowMapper();
    }

    /* == table operation == */

    public long addFavorite(final long bookGid,
            final @NonNull MutableObjectHolder objectHolder) {
        // The FavoriteRecord constructor throws IllegalArgumentException for an object with the
        // default sequence or a zero id, so such objects never reach the insert.
        return this.insert(new ObjectFavoriteTable.FavoriteRecord(bookGid, objectHolder));
    }

    public boolean updateDeleteTime(final long bookGid,
            final @NonNull ObjectKey.HasObjectKey holder, final boolean isDelete) {
        final DatabaseManager db = this.getDatabase();
        // Builds raw SQL that matches on the same book, type and id columns as removeFavorite and
        // isFavorite; obj_gid is not part of the match.
        final String sql = new UpdateStatement().setTable(ObjectFavoriteTable.INSTANCE)
                .setValue(ObjectFavoriteTable.DELETE_TIME,
                        isDelete ? TimeUtil.now() : 0)
                .whereEquals(ObjectFavoriteTable.BOOK_GID, bookGid)
                .whereEquals(ObjectFavoriteTable.OBJ_TYPE, holder.getKey().getType())
                .whereEquals(ObjectFavoriteTable.OBJ_ID, holder.getKey().getId()).build(db);
        // Only SQLException is caught and logged together with the statement, giving false; a
        // normal run returns true whether or not any row matched.
        try {
            db.execSql(sql);
            return true;
        } catch (final SQLException e) {
            LogUtil.error("ObjectFavoriteTableManager", "update object delete time failed: " + sql,
                    e);
            return false;
        }
    }

    public boolean removeFavorite(final long bookGid, final @NonNull ObjectKey key) {
        // Returns true for any delete result of zero or more, and matches rows whether or not they
        // are soft-deleted.
        return new Deleter().delete(getDatabase(), getTable(),
                new Condition(ObjectFavoriteTable.BOOK_GID, bookGid),
                new Condition(ObjectFavoriteTable.OBJ_TYPE, key.getType()),
                new Condition(ObjectFavoriteTable.OBJ_ID, key.getId())) >= 0;
    }

    @NonNull
    protected ObjectFavoriteRowMapper createRowMapper() {
        return new ObjectFavoriteRowMapper();
    }

    public boolean isFavorite(final long bookGid, final @NonNull ObjectKey key) {
        // A soft-deleted row, whose delete_time updateDeleteTime set to a time above zero, fails
        // the last condition, so the favorite reads as absent while its row still exists.
        return this.getExists().hasRows(
                new Condition(ObjectFavoriteTable.BOOK_GID, bookGid),
                new Condition(ObjectFavoriteTable.OBJ_TYPE, key.getType()),
                new Condition(ObjectFavoriteTable.OBJ_ID, key.getId()),
                new Condition(ObjectFavoriteTable.DELETE_TIME, Operator.SMALLER_OR_EQUAL, 0));
    }

    /**
     * Raw ListReader whose readItem forwards the column-to-index map and the cursor to mapRow,
     * which builds the typed record.
     */
    public class ObjectFavoriteRowMapper extends ListReader {

        @Override
        protected Object readItem(final @NonNull Map map, final @NonNull Cursor cursor){
            return this.mapRow(map, cursor);
        }

        protected ObjectFavoriteRowMapper() {
            super(ObjectFavoriteTable.INSTANCE);
        }

        protected ObjectFavoriteTable.FavoriteRecord mapRow(
                final @NonNull Map<ColumnDef, Integer> fields, final @NonNull Cursor cursor) {
            // Each value is read through its column's index in fields; a column missing from that
            // map gives a null index, which fails when unboxed.
            final long bookGid = cursor.getLong(fields.get(ObjectFavoriteTable.BOOK_GID));
            final long objGid = cursor.getLong(fields.get(ObjectFavoriteTable.OBJ_GID));
            final long objId = cursor.getLong(fields.get(ObjectFavoriteTable.OBJ_ID));
            final String objType = cursor.getString(fields.get(ObjectFavoriteTable.OBJ_TYPE));
            final long recordTime = cursor.getLong(fields.get(RecordTable.RECORD_TIME));
            final long deleteTime = cursor.getLong(fields.get(ObjectFavoriteTable.DELETE_TIME));
            // The constructor takes the type first, then book, object gid, id, record time and
            // delete time, which is not the order the columns are read above.
            return new ObjectFavoriteTable.FavoriteRecord(objType, bookGid, objGid, objId,
                    recordTime, deleteTime);
        }
    }
}
