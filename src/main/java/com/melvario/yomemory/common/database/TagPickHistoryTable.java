/*
 * Defines the tag pick history table, which records, per book and per set of accepted tag types,
 * which objects were picked. Each row is stored as an Entry2, which pairs the pick filter with the
 * picked object's key and a record time. The four-column unique key allows one row per book,
 * accepted-type string, object type and object id.
 */
package com.melvario.yomemory.common.database;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.tag.pick.TagTypeFilter;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;
import org.melvario.model.ObjectKey;
import org.melvario.g.time.TimeUtil;

public class TagPickHistoryTable extends RecordTable {

    /**
     * Gid of the book the pick was made in; the manager reads and writes it with the filter's book
     * gid.
     */
    public static final ColumnDef TARGET_BOOK = new ColumnDef("target_book", ColumnType.ID);

    /**
     * Accepted tag types as one comma-joined string, written by the manager's joinTags so that
     * equal sets give equal strings.
     */
    public static final ColumnDef ALLOW_TYPE = new ColumnDef("allow_type", ColumnType.STRING);

    public static final ColumnDef PICK_TYPE =
            new ColumnDef("pick_type", ColumnType.STRING, true, null, null);

    public static final ColumnDef PICK_ID =
            new ColumnDef("pick_id", ColumnType.ID, true, String.valueOf(ObjectKey.ZERO_ID), null);

    static final TagPickHistoryTable INSTANCE = new TagPickHistoryTable();

    private TagPickHistoryTable() {
        super("tag_pick_history");
        addColumn(TARGET_BOOK);
        addColumn(ALLOW_TYPE);
        addColumn(PICK_TYPE);
        addColumn(PICK_ID);

        // Repeating the same object for the same book and accepted types collides on this key
        // instead of adding a second row.
        addUniqueKey(TARGET_BOOK, ALLOW_TYPE, PICK_TYPE, PICK_ID);
    }


    /**
     * Immutable pick record holding the filter the pick was made under and the key of the object
     * picked.
     */
    public static class Entry2 extends TimedRecord {

        @NonNull
        private final ObjectKey object;

        private final TagTypeFilter pick;

        private Entry2(@NonNull TagTypeFilter pick, @NonNull ObjectKey object, long recordTime) {
            super(recordTime);
            this.pick = pick;
            this.object = object;
        }

        /**
         * Stamps the record with the current time from TimeUtil; the manager's reader uses the
         * three-argument form to keep the stored time.
         */
        public static Entry2 of(@NonNull TagTypeFilter pick, @NonNull ObjectKey object) {
            return of(pick, object, TimeUtil.now());
        }

        public static Entry2 of(
                @NonNull TagTypeFilter pick, @NonNull ObjectKey object, long recordTime) {
            return new Entry2(pick, object, recordTime);
        }


        @NonNull
        public TagTypeFilter getPick() {
            return pick;
        }

        @NonNull
        public ObjectKey getObject() {
            return object;
        }
    }
}
