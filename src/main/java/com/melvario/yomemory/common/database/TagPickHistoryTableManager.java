/*
 * Persists tag picks and turns them back into loaded objects. Writing splits an Entry2 into book
 * gid, joined accepted types, object type and object id. Reading rebuilds the filter by splitting
 * that joined string. Both list methods open the book context first, query the matching rows and
 * load each object through that book's object helper, skipping those that fail. Matching on
 * accepted types depends on joinTags giving the same string for the same set of types both when
 * writing and when querying.
 */
package com.melvario.yomemory.common.database;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.ui.tag.pick.TagTypeFilter;
import com.melvario.yomemory.common.database.TagPickHistoryTable.Entry2;

import org.melvario.db.ColumnDef;
import org.melvario.db.CursorReader;
import org.melvario.db.DatabaseException;
import org.melvario.db.TableManager;
import org.melvario.dynamic.YoObjectHelper;
import org.melvario.a.query.Condition;
import org.melvario.model.DynamicObject;
import org.melvario.model.ObjectKey;
import org.melvario.model.YoClass;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TagPickHistoryTableManager
        extends BaseRecordDao<TagPickHistoryTable, Entry2> {

    public TagPickHistoryTableManager() {
        super(TagPickHistoryTable.INSTANCE);
    }

    @NonNull
    public static String joinTags(@Nullable Set<String> objectTypes) {
        String tags;
        if (CollectionUtils.isEmpty(objectTypes)) {
            tags = "";
        } else {
            List<String> list = new ArrayList<>(objectTypes);
            Collections.sort(list);
            tags = ObjectUtils.Joiner.join(",", list);
        }
        return tags;
    }

    @Override
    protected DatabaseException buildValues(
            @NonNull Entry2 record,
            @NonNull Map<ColumnDef, Object> values) {

        values.put(TagPickHistoryTable.TARGET_BOOK, record.getPick().getBookGid());
        values.put(TagPickHistoryTable.ALLOW_TYPE, joinTags(record.getPick().getAcceptTypes()));

        ObjectKey key = record.getObject();
        values.put(TagPickHistoryTable.PICK_TYPE, key.getType());
        values.put(TagPickHistoryTable.PICK_ID, key.getId());
        return null;
    }

    @NonNull
    protected TagPickCursorReader newReader() {
        return new TagPickCursorReader(table);
    }

    @NonNull
    @Override
    protected CursorReader.ListReader newCursorMapper() {
        return newReader();
    }

    public class TagPickCursorReader extends CursorReader.ListReader {

        @Override
        protected Object readItem(@NonNull Map fieldMappers, @NonNull Cursor cursor) {
            return readRecord(fieldMappers, cursor);
        }

        protected TagPickCursorReader(@NonNull TagPickHistoryTable object) {
            super(object);
        }

        /**
         * Rebuilds the filter by splitting the stored types on commas; an empty stored string
         * splits into one empty string, not an empty array.
         */
        protected Entry2 readRecord(
                @NonNull Map<ColumnDef, Integer> fields,
                @NonNull Cursor cursor) {
            long book = cursor.getLong(fields.get(TagPickHistoryTable.TARGET_BOOK));
            String accepts = cursor.getString(fields.get(TagPickHistoryTable.ALLOW_TYPE));
            TagTypeFilter filter = new TagTypeFilter(book, accepts.split(","));

            String objectType = cursor.getString(fields.get(TagPickHistoryTable.PICK_TYPE));
            long objectId = cursor.getLong(fields.get(TagPickHistoryTable.PICK_ID));
            ObjectKey object = new ObjectKey.DefaultObjectKey(objectType, objectId);

            long time = cursor.getLong(fields.get(RecordTable.RECORD_TIME));

            return Entry2.of(filter, object, time);
        }
    }

    /**
     * Inserts one row per object, each stamped with the current time, one insert call at a time.
     */
    public void addAll(@NonNull TagTypeFilter pick, @NonNull List<DynamicObject> objectList) {
        for (DynamicObject object : objectList) {
            insert(Entry2.of(pick, object.getKey()));
        }
    }

    /**
     * If the book cannot be opened, the failure is logged and an empty list is returned without
     * querying.
     */
    public List<DynamicObject> listObjectsInBook(long bookGid, @NonNull YoClass objectWithTag) {
        List<DynamicObject> out = new ArrayList<>();
        BookAccessor book;
        try {
            book = BookFactory.openBookContext(bookGid);
        } catch (Exception e) {
            LogUtil.warn("TagPickHistoryTableManager", "view book failed: " + bookGid, e);
            return out;
        }
        // The query matches on pick type within bookGid. That book's object helper loads the
        // keys.
        Condition cond = new Condition(
                TagPickHistoryTable.PICK_TYPE, objectWithTag.getIdentifyInfoPlug().getType());
        Condition bookCond = new Condition(TagPickHistoryTable.TARGET_BOOK, bookGid);
        // Unlike listObjectsByPick, the accepted types are not part of this query, so picks made
        // under any filter in this book are returned.
        List<Entry2> entries = query(new Condition[]{cond, bookCond});
        YoObjectHelper helper = book.getBookConfig().getDefinitions();
        for (Entry2 entry : entries) {
            ObjectKey key = entry.getObject();
            DynamicObject object;
            try {
                // A null result or an exception from loading drops that entry; the row stays in
                // the table.
                object = helper.loadObject(key);
                if (object == null) {
                    continue;
                }
            } catch (Exception e) {
                LogUtil.warn("TagPickHistoryTableManager",
                             "get YoObject failed: book=" + bookGid + ", object=" + key,
                             e);
                continue;
            }
            out.add(object);
        }
        return out;
    }

    public List<DynamicObject> listObjectsByPick(@NonNull TagTypeFilter pick) {
        List<DynamicObject> out = new ArrayList<>();
        // The book gid comes from the filter, so the same gid is used for opening the book and for
        // the query.
        long bookGid = pick.getBookGid();
        BookAccessor book;
        try {
            book = BookFactory.openBookContext(bookGid);
        } catch (Exception e) {
            LogUtil.warn("TagPickHistoryTableManager", "view book failed: " + bookGid, e);
            return out;
        }
        // Exact string match on the joined types, which is why joinTags is used here as well as in
        // buildValues.
        Condition cond = new Condition(TagPickHistoryTable.ALLOW_TYPE, joinTags(pick.getAcceptTypes()));
        Condition bookCond = new Condition(TagPickHistoryTable.TARGET_BOOK, bookGid);
        List<Entry2> entries = query(new Condition[]{cond, bookCond});
        YoObjectHelper helper = book.getBookConfig().getDefinitions();
        for (Entry2 entry : entries) {
            ObjectKey key = entry.getObject();
            DynamicObject object;
            try {
                object = helper.loadObject(key);
                if (object == null) {
                    continue;
                }
            } catch (Exception e) {
                LogUtil.warn("TagPickHistoryTableManager",
                             "get YoObject failed: book=" + bookGid + ", object=" + key,
                             e);
                continue;
            }
            out.add(object);
        }

        // some entries could not be loaded: store the loaded objects again
        if (out.size() != entries.size()) {
            addAll(pick, out);
        }

        return out;
    }

    /**
     * Stores a single pick stamped with the current time.
     */
    public void add(@NonNull TagTypeFilter pick, @NonNull DynamicObject object) {
        insert(Entry2.of(pick, object.getKey()));
    }

    /**
     * Deletes the pick records of the given object.
     */
    public int countFor(@NonNull DynamicObject object) {
        // Matches on both the type and the id of the object's key and returns the Deleter's count.
        return new TableManager.Deleter().delete(getDatabase(), getTable(),
                                                 new Condition(TagPickHistoryTable.PICK_TYPE,
                                                               object.getKey().getType()),
                                                 new Condition(TagPickHistoryTable.PICK_ID,
                                                               object.getKey().getId()));
    }
}
