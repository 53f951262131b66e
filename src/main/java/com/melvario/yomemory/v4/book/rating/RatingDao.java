/*
 * Reads, writes and deletes rating rows for target objects in the current book's database. Each
 * row is keyed by target type, target id and a rating type, and the type "$" marks a target's main
 * rating. Lookups build RatingAttr objects through the inner RatingMapper, which fills the rating
 * code from the rating type column. upsertRating updates score and comment when exactly one
 * matching row is found and otherwise inserts a new row. deleteRating clears the attribute rows
 * and then the rating rows of a target and of each addon of its class inside one transaction.
 */
package com.melvario.yomemory.v4.book.rating;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.rating.RatingValue;
import com.melvario.yomemory.v4.book.config.BookDbManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.CursorReader;
import org.melvario.db.TableManager;
import org.melvario.db.TableDefinition;
import org.melvario.a.query.Condition;
import org.melvario.a.query.SelectBase;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.Pair;
import org.melvario.model.YoClass;
import org.melvario.addon.BaseAddon;
import org.melvario.util.CollectionUtils;

/**
 * Data access object for ratings.
 */
public class RatingDao extends RatingDaoBase<RatingObjTable> {

    /**
     * Works on the shared RatingObjTable instance.
     */
    public RatingDao() {
        super(RatingObjTable.instance);
    }

    /**
     * The main rating is the row whose rating type is "$"; the result is null when that row is
     * missing or not unique.
     */
    @Nullable
    public RatingAttr findMainRating(@NonNull String targetType, long targetId) {
        return findRatingByAttr(targetType, targetId, "$");
    }

    /**
     * Splits all rating rows of a target into the main "$" rating and the rest, keyed by rating
     * code and kept in showOrder order. Returns null when no main rating exists, even if other
     * rows do.
     */
    @Nullable
    public Pair<RatingAttr, LinkedHashMap<String, RatingAttr>> loadRatingMap(
            @NonNull ObjectDescriptor target) {
        final BookDbManager dbManager = getBookDb();
        final String querySql = new SelectBase.TableSelect(table)
                .whereEquals(RatingObjTable.targetType, target.getType())
                .whereEquals(RatingObjTable.targetId, target.getId())
                .orderBy(RatingObjTable.showOrder)
                .build(dbManager);

        final List<RatingAttr> ratingList =
                new TableManager.Querier().selectRaw(getBookDb(), querySql, getQuery());
        // A LinkedHashMap keeps the showOrder order of the query; a repeated code would keep only
        // its last row.
        final LinkedHashMap<String, RatingAttr> ratingMap = new LinkedHashMap<>();
        RatingAttr mainRating = null;
        for (final RatingAttr rating : ratingList) {
            if ("$".equals(rating.getRatingCode())) {
                mainRating = rating;
            } else {
                ratingMap.put(rating.getRatingCode(), rating);
            }
        }
        if (mainRating == null) {
            return null;
        }
        return new Pair<>(mainRating, ratingMap);
    }

    @Nullable
    public RatingAttr findRating(@NonNull ObjectDescriptor target, @NonNull String ratingType) {
        return findRatingByAttr(target.getType(), target.getId(), ratingType);
    }

    /**
     * Selects the ids matching target type, target id and rating type, then loads the row by id.
     * For example, zero or two matches both give null, so only a single match yields a rating.
     */
    @Nullable
    protected RatingAttr findRatingByAttr(@NonNull final String targetType, final long targetId,
                                          @NonNull final String ratingType) {
        final long[] ids = new TableManager.Querier().selectIds(
                this,
                new Condition(RatingObjTable.targetType, targetType),
                new Condition(RatingObjTable.targetId, targetId),
                new Condition(RatingObjTable.ratingType, ratingType)
        );
        if (CollectionUtils.isEmpty(ids) || ids.length > 1) {
            return null;
        }
        return findById(ids[0]);
    }

    /**
     * Writes the rating's target, code and value. The showOrder argument is used instead of
     * anything held by the rating, and it only takes effect when a new row is inserted.
     */
    public boolean saveRating(@NonNull RatingAttr rating, int showOrder) {
        return upsertRating(rating.getTarget(), rating.getRatingCode(), rating.getRatingValue(),
                            showOrder);
    }

    public boolean upsertRating(@NonNull ObjectDescriptor target, @NonNull String ratingType,
                                @NonNull RatingValue value, int showOrder) {

        // Score and comment are written in both branches; target, type and order columns are added
        // only for a new row, so an update never moves a rating.
        Map<ColumnDef, Object> srcMap = new HashMap<>();
        srcMap.put(RatingTable.ratingStar, value.getScore());
        srcMap.put(RatingTable.ratingSimple, value.getComment());

        RatingAttr rating = findRating(target, ratingType);
        if (rating != null) {
            return updateObject(rating, srcMap);
        } else {
            // The schema sequence is passed as the author gid and the book gid as the book id.
            rating = new RatingAttr(getBookDb().getSchema().getSequence(), getBookGid(), ratingType, target,
                                    value, showOrder);
            srcMap.put(RatingTable.targetType, target.getType());
            srcMap.put(RatingTable.targetId, target.getId());
            srcMap.put(RatingTable.ratingType, ratingType);
            srcMap.put(RatingTable.showOrder, showOrder);
            return insertObject(rating, srcMap) >= 0;
        }
    }

    /**
     * Removes every rating-related row of a target: first the attribute rows of each addon of the
     * class named by targetType, then the target's own attribute rows, then the rating rows via
     * deleteRatingRows. The transaction is marked successful only when all steps succeed, and a
     * negative delete count stops the work.
     */
    public boolean deleteRating(@NonNull final String targetType,
                                final long targetId) {
        @SuppressWarnings("ConstantConditions")
        final TableManager.Deleter deleter = new TableManager.Deleter();
        final BookDbManager dbManager = getBookDb();

        boolean success = true;
        dbManager.startTransaction();
        try {
            // 先删除RatingTag表
            final YoClass sourceClass =
                    dbManager.getClassManager().findClass(new String[]{targetType});
            if (sourceClass != null) {
                for (final BaseAddon addon : sourceClass.getAddons()) {
                    final int deleteCount = deleter.delete(
                            getBookDb(), RatingAttrTable.INSTANCE,
                            new Condition[]{new Condition(RatingAttrTable.targetType, addon.getCode()),
                            new Condition(RatingAttrTable.targetId, addon.getId())});
                    // Returning here skips markTransactionSuccessful, while the finally block
                    // still ends the transaction.
                    if (deleteCount < 0) {
                        return false;
                    }
                }
            }

            final int deleteCount = new TableManager.Deleter().delete(
                    getBookDb(), RatingAttrTable.INSTANCE,
                    new Condition[]{new Condition(RatingAttrTable.targetType, targetType),
                    new Condition(RatingAttrTable.targetId, targetId)});
            if (deleteCount < 0) {
                success = false;
            }

            // Runs inside the open transaction, so its outcome decides whether this transaction is
            // marked successful.
            if (success) {
                success = deleteRatingRows(targetType, targetId);
            }
            if (success) {
                dbManager.markTransactionSuccessful();
            }
        } finally {
            dbManager.endTransaction();
        }
        return success;
    }

    /**
     * Deletes the rating rows of each addon of the target's class and then of the target itself,
     * under its own transaction. It is called from deleteRating while that transaction is still
     * open.
     */
    private boolean deleteRatingRows(@NonNull final String targetType,
                                     final long targetId) {
        @SuppressWarnings("ConstantConditions")
        final TableManager.Deleter deleter = new TableManager.Deleter();
        final BookDbManager dbManager = getBookDb();

        boolean success = true;
        dbManager.startTransaction();
        try {
            // 先删除addon
            final YoClass sourceClass =
                    dbManager.getClassManager().findClass(new String[]{targetType});
            if (sourceClass != null) {
                for (final BaseAddon addon : sourceClass.getAddons()) {
                    final int deleteCount = deleter
                            .delete(getBookDb(), getTable(),
                                    new Condition[]{new Condition(RatingObjTable.targetType, addon.getCode()),
                                    new Condition(RatingObjTable.targetId, addon.getId())});
                    if (deleteCount < 0) {
                        return false;
                    }
                }
            }
            // 再删除自己
            final int deleteCount = new TableManager.Deleter()
                    .delete(getBookDb(), getTable(),
                            new Condition[]{new Condition(RatingObjTable.targetType, targetType),
                            new Condition(RatingObjTable.targetId, targetId)});
            if (deleteCount < 0) {
                success = false;
            }

            if (success) {
                dbManager.markTransactionSuccessful();
            }
        } finally {
            dbManager.endTransaction();
        }
        return success;
    }

    /**
     * Every query of this DAO maps rows through a new RatingMapper built from the book meta and
     * the table.
     */
    @NonNull
    @Override
    protected CursorReader.ListReader<RatingAttr> getQuery() {
        return new RatingMapper(getBookDb().getMeta(), getTable());
    }

    /**
     * Turns cursor rows of the rating table into RatingAttr objects; column indexes come from the
     * map the base reader passes in.
     */
    public class RatingMapper extends CursorReader.ListReader {

        private final EncryptedBook book;

        protected RatingMapper(@NonNull EncryptedBook book, @NonNull TableDefinition table) {
            super(table);
            this.book = book;
        }

        /**
         * Raw-typed entry point of the list reader; it forwards to the typed readRating.
         */
        @Override
        protected Object readItem(@NonNull final Map columns,
                                  @NonNull final Cursor cursor) {
            return readRating(columns, cursor);
        }

        /**
         * Reads keys, score, comment, rating type, order and target from one row. The book id
         * comes from the book's sequence, not from the row, and the attribute code is left null.
         */
        protected RatingAttr readRating(@NonNull final Map<ColumnDef, Integer> columns,
                                        @NonNull final Cursor cursor) {
            final long authorGid = cursor.getLong(columns.get(BaseObjectTable.authorGid));
            final long ratingGid = cursor.getLong(columns.get(BaseObjectTable.objGid));
            final long localId = cursor.getLong(columns.get(TableDefinition.ID_COLUMN));
            final int score = cursor.getInt(columns.get(RatingTable.ratingStar));
            final String comment = cursor.getString(columns.get(RatingTable.ratingSimple));
            final String ratingCode = cursor.getString(columns.get(RatingTable.ratingType));
            final int showOrder = cursor.getInt(columns.get(RatingTable.showOrder));

            final ObjectDescriptor target = ObjectDescriptor.ObjectDescriptors.fromTypeAndId(
                    cursor.getString(columns.get(RatingTable.targetType)),
                    cursor.getLong(columns.get(RatingTable.targetId)));

            return new RatingAttr(authorGid, book.getSequence(), ratingCode, ratingGid, localId,
                                  target, new RatingValue(score, comment), showOrder);
        }
    }
}
