/*
 * Defines the object_favorite table and the FavoriteRecord it stores. Rows add book gid, object
 * type, object sequence, object id and delete time to the inherited record_time, with two unique
 * keys: type plus sequence, and book plus type plus id. FavoriteRecord delegates book, sequence,
 * type and id to a BookItemDescriptor. That descriptor is built from raw column values when a row
 * is read, or from a book gid and object holder when a favorite is added.
 */
package com.melvario.yomemory.common.database;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookItemDescriptor;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;
import org.melvario.model.Entity;
import org.melvario.model.ObjectKey;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.g.time.TimeUtil;

/**
 * 表"object_favorite"记录物件的收藏记录
 *
 */
public class ObjectFavoriteTable extends RecordTable {
    /**
     * Gid of the book holding the object; it is part of the book, type and id unique key that the
     * DAO's update, delete and exists calls match on.
     */
    public static final ColumnDef BOOK_GID = new ColumnDef("book_gid",
            ColumnType.ID);

    /** 物件类型 */
    public static final ColumnDef OBJ_TYPE = new ColumnDef("obj_type",
            ColumnType.STRING);

    /** 物件的sequence */
    public static final ColumnDef OBJ_GID = new ColumnDef("obj_gid",
            ColumnType.ID);

    /** 物件的id */
    public static final ColumnDef OBJ_ID = new ColumnDef("obj_id",
            ColumnType.ID);

    /** 当物件没有被删除时，此值为0 -- 取消收藏后，标记为当前时间 */
    public static final ColumnDef DELETE_TIME = new ColumnDef(
            "delete_time", ColumnType.TIME);

    /**
     * Declared after the column constants because the constructor adds them; placed earlier, they
     * would still be null when it runs.
     */
    public static final ObjectFavoriteTable INSTANCE = new ObjectFavoriteTable();

    private ObjectFavoriteTable() {
        super("object_favorite");
        addColumn(BOOK_GID);
        addColumn(OBJ_TYPE);
        addColumn(OBJ_GID);
        addColumn(OBJ_ID);
        addColumn(DELETE_TIME);
        // With the DAO's CONFLICT_REPLACE, an insert that clashes on either unique key replaces
        // the clashing row, so one object sequence keeps a single favorite row even across books.
        addUniqueKey(OBJ_TYPE, OBJ_GID);
        addUniqueKey(BOOK_GID, OBJ_TYPE, OBJ_ID);
    }

    /**
     * Forwards the book, sequence, type and id getters to a BookItemDescriptor descriptor.
     */
    public static class FavoriteRecord extends TimedRecord implements BookItemDescriptor {
        private final BookItemDescriptor objectInfo;

        @NonNull
        private long deleteTime;

        /**
         * Used by the row mapper: rebuilds the descriptor from stored parts and keeps the stored
         * record time and delete time.
         */
        public FavoriteRecord(final String objType, final long bookGid, final long objGid,
                final long objId, final long time, final long deleteTime) {
            super(time);
            this.objectInfo = BookItemDescriptor.BookItemDescriptorFactory.newDescriptorFromParts(objType, bookGid, objGid, objId);
            this.deleteTime = deleteTime;
        }

        /**
         * Used by addFavorite: stamps the current time and starts with delete_time 0. The object
         * must already have a sequence other than Entity.DEFAULT_ID and an id other than
         * ObjectKey.ZERO_ID; otherwise IllegalArgumentException is thrown before the descriptor is
         * built.
         */
        public FavoriteRecord(final long bookGid,
                final @NonNull MutableObjectHolder holder) {
            super(TimeUtil.now());
            if (Entity.DEFAULT_ID == holder.getObject().getSequence()) {
                throw new IllegalArgumentException("only publish object can be favorite");
            }
            if (ObjectKey.ZERO_ID == holder.getObject().getId()) {
                throw new IllegalArgumentException("object id not assigned");
            }
            this.objectInfo = BookItemDescriptor.BookItemDescriptorFactory.newDescriptorFromIds(bookGid, holder);
            this.deleteTime = 0;
        }

        @Override
        public long getBookId() {
            return this.objectInfo.getBookId();
        }

        @Override
        public long getSequence() {
            return this.objectInfo.getSequence();
        }

        @Override
        @NonNull
        public String getType() {
            return this.objectInfo.getType();
        }

        @Override
        public long getId() {
            return this.objectInfo.getId();
        }

        /**
         * Zero while the favorite is active and a positive time once updateDeleteTime marks it
         * removed; a record loaded before that change keeps the value it was read with.
         */
        @NonNull
        public long getDeleteTime() {
            return this.deleteTime;
        }
    }
}
