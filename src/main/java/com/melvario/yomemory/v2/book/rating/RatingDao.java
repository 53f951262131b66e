/*
 * Stores ratings as rows of the rating_obj table and links them to what they rate through the
 * book's object relation table. save writes one overall rating per target inside a transaction.
 * saveForTarget and saveForPage write one named rating type per book gid. findByTarget and
 * findByRating find these rows again through the relation table. canDelete removes a target's rows
 * and relations. Rows become RatingRecord objects through RatingRecordMapper, which also stamps
 * them with the book's sequence.
 */
package com.melvario.yomemory.v2.book.rating;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.gps.AbstractTableManager;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.rating.RatingValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.CursorReader;
import org.melvario.db.DatabaseManager;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.db.TableDefinition;
import org.melvario.db.TableManager;
import org.melvario.a.query.Condition;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.TimedKey;

public class RatingDao extends AbstractTableManager<RatingObjectTable, RatingRecord> {

    public RatingDao() {
        super(RatingObjectTable.INSTANCE);
    }

    @NonNull
    @Override
    protected CursorReader.ListReader<RatingRecord> getQuery() {
        return new RatingRecordMapper(getBook().getMeta());
    }

    public RatingRecord findByTarget(@NonNull final String typeCode,
            final long targetId) {
        // Relations are looked up by the target's type and id under the RATING key.
        List<Long> ids = getBook().getTable(ObjectRelationTableManager.class)
                .findRelatedIdsByKey(typeCode, targetId, ObjectType.RATING.getCode());
        // Zero matches and more than one match both give null, so an ambiguous link counts as no
        // rating.
        if (ids.isEmpty() || ids.size() > 1) {
            return null;
        }
        return this.findObjectById(ids.get(0));
    }

    /**
     * Deletes as well as checks. The target's rating rows are deleted, each with the relation row
     * that saveForTarget links an item rating by; then for each rating linked to the target it
     * removes both kinds of relation rows. It stops with false on the first negative count.
     * Deletions already done are kept because there is no transaction.
     */
    public boolean canDelete(@NonNull final String typeCode,
            final long targetId) {
        final ObjectRelationTableManager table = getBook()
                .getTable(ObjectRelationTableManager.class);
        // The related ids are gathered before any row or relation is deleted.
        List<Long> ids = table.findRelatedIdsByKey(typeCode, targetId, ObjectType.RATING.getCode());
        // Selects the rating rows whose target type and target id equal the arguments. The same
        // conditions are used both for the query and for the row delete.
        final Condition[] target = {new Condition(RatingObjectTable.TARGET_TYPE, typeCode),
                new Condition(RatingObjectTable.TARGET_ID, targetId)};
        for (RatingRecord rating : new TableManager.Querier().select(this, getQuery(), target)) {
            if (table.deleteRelationsByKey(rating.getRatingCode(), rating.getId()) < 0) {
                return false;
            }
        }
        // The rows are removed only after every relation delete for them returned a non-negative
        // count.
        deleteRows(target);
        if (ids.isEmpty()) {
            return true;
        }
        for (long ratingRowId : ids) {
            int affect = table.deleteObjectRelations(ObjectType.RATING.getCode(), ratingRowId);
            if (affect < 0) {
                return false;
            }
            affect = table.deleteRelationsByKey(ObjectType.RATING.getCode(), ratingRowId);
            if (affect < 0) {
                return false;
            }
        }
        return true;
    }

    public RatingRecord findByRating(long bookGid, @NonNull String ratingType) {
        // This follows the link that saveForTarget writes, keyed by RATING, the book gid and the
        // rating type, not the target.
        List<Long> ids = getBook().getTable(ObjectRelationTableManager.class)
                .findRelatedIdsByKey(ObjectType.RATING.getCode(), bookGid, ratingType);
        if (ids.isEmpty() || ids.size() > 1) {
            return null;
        }
        return this.findObjectById(ids.get(0));
    }

    public boolean save(@NonNull final RatingRecord ratingObject) {
        final String targetTypeCode = ratingObject.getTarget().getType();
        final long targetId = ratingObject.getTarget().getId();

        final ObjectRelationTableManager table = getBook()
                .getTable(ObjectRelationTableManager.class);

        // Only the score and comment go in at first, so an update changes nothing but these two
        // columns.
        final Map<ColumnDef, Object> values = new HashMap<>();
        values.put(RatingObjectTable.RATING_STAR, ratingObject.getRatingValue().getScore());
        values.put(RatingObjectTable.RATING_SIMPLE, ratingObject.getRatingValue().getComment());

        // 更新
        final RatingRecord existing = findByTarget(targetTypeCode, targetId);
        if (existing != null) {
            return updateObject(existing, values);
        }

        // 新增1 设定 overall 值
        RatingItem overall = RatingItem.createOverall(targetTypeCode);
        values.put(RatingObjectTable.TARGET_TYPE, targetTypeCode);
        values.put(RatingObjectTable.TARGET_ID, targetId);
        values.put(RatingObjectTable.RATING_TYPE, overall.getCode());
        // 和页面无关
        values.put(RatingObjectTable.RATING_PAGE, TimedKey.ZERO_ID);

        // 新增2 更新 obj 表
        DatabaseManager book = getBook();
        // The insert and the relation share one transaction. It is marked successful only when
        // both succeed, and endTransaction runs on every path, including the early false return
        // and a caught exception.
        book.startTransaction();
        try {
            long rowId = insertObject(ratingObject, values);
            if (rowId < 0) {
                return false;
            }
            // The relation runs from the target to the new rating row, with the overall code as
            // its key, which is the link findByTarget later reads.
            boolean result = table.addRelation(targetTypeCode, targetId,
                    ObjectType.RATING.getCode(),
                    rowId, overall.getCode());
            if (result) {
                book.markTransactionSuccessful();
            }
            return result;
        } catch (Exception e) {
            return false;
        } finally {
            book.endTransaction();
        }
    }

    public boolean saveForPage(@NonNull ObjectDescriptor target, long bookGid,
            @NonNull String ratingType,
            @NonNull RatingValue ratingValue) {
        // The page descriptor only provides the target type and id. Nothing in the call is
        // specific to pages.
        return saveForTarget(target.getType(), target.getId(), bookGid, ratingType, ratingValue);
    }

    public boolean saveForTarget(@NonNull final String targetTypeCode, final long targetId,
            long bookGid, @NonNull String ratingType,
            @NonNull RatingValue ratingValue) {
        final ObjectRelationTableManager table = getBook()
                .getTable(ObjectRelationTableManager.class);

        final Map<ColumnDef, Object> values = new HashMap<>();
        values.put(RatingObjectTable.RATING_STAR, ratingValue.getScore());
        values.put(RatingObjectTable.RATING_SIMPLE, ratingValue.getComment());

        // 更新
        final RatingRecord old = findByRating(bookGid, ratingType);
        // An existing rating for the same book gid and type is updated in place, and the target
        // arguments are ignored.
        if (old != null) {
            return updateObject(old, values);
        }

        // 新增
        RatingRecord newObject = new RatingRecord(getBook().getSchema().getSequence(), getBookGid(), ratingType,
                ObjectDescriptor.ObjectDescriptors.fromTypeAndId(targetTypeCode, targetId),
                ratingValue);

        values.put(RatingObjectTable.TARGET_TYPE, targetTypeCode);
        values.put(RatingObjectTable.TARGET_ID, targetId);
        values.put(RatingObjectTable.RATING_TYPE, ratingType);
        // 和页面无关
        values.put(RatingObjectTable.RATING_PAGE, TimedKey.ZERO_ID);

        // 更新 obj 表
        long rowId = insertObject(newObject, values);
        if (rowId < 0) { // 插入rating失败
            return false;
        }
        // 更新表
        return table.addRelation(ObjectType.RATING.getCode(), bookGid, ratingType, rowId, "");
    }

    public static class RatingRecordMapper extends CursorReader.ListReader {

        private final EncryptedBook book;

        protected RatingRecordMapper(@NonNull final EncryptedBook book) {
            super(RatingObjectTable.INSTANCE);
            this.book = book;
        }

        @Override
        protected Object readItem(@NonNull Map columns, @NonNull Cursor c) {
            return readRecord(columns, c);
        }

        protected RatingRecord readRecord(@NonNull Map<ColumnDef, Integer> columns,
                                          @NonNull Cursor c) {
            // Every value is read through the index that the column map gives, so the cursor must
            // include all of these columns.
            long authorGid = c.getLong(columns.get(RatingObjectTable.authorGid));
            String ratingType = c.getString(columns.get(RatingObjectTable.RATING_TYPE));
            long objGid = c.getLong(columns.get(BaseObjectTable.objGid));
            long rowId = c.getLong(columns.get(TableDefinition.ID_COLUMN));
            String targetType = c.getString(columns.get(RatingObjectTable.TARGET_TYPE));
            long targetId = c.getLong(columns.get(RatingObjectTable.TARGET_ID));
            int score = c.getInt(columns.get(RatingObjectTable.RATING_STAR));
            String comment = c.getString(columns.get(RatingObjectTable.RATING_SIMPLE));
            long contentId = c.getLong(columns.get(RatingObjectTable.RATING_PAGE));
            // The book gid comes from the book's sequence, not from the row, and the page column
            // becomes the record's contentId.
            return new RatingRecord(authorGid, book.getSequence(), ratingType, objGid, rowId,
                    ObjectDescriptor.ObjectDescriptors.fromTypeAndId(targetType, targetId),
                    new RatingValue(score, comment), contentId);
        }

    }

}
