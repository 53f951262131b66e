/*
 * Reads and writes per-attribute ratings of one object in the rating_attr_v4 table. getAttrMap
 * collects one overall-mark row for each attribute of the object's class or addon. getAttr and
 * queryAttr look up a single row by target type, target id, attribute code and rating type, and
 * saveAttr either updates that row or inserts a new one. Rows become RatingAttr objects through
 * RatingAttrCursorMapper, which getQuery hands to the base table manager.
 */
package com.melvario.yomemory.v4.book.rating;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.rating.RatingValue;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.CursorReader;
import org.melvario.db.TableManager;
import org.melvario.db.TableDefinition;
import org.melvario.a.query.Condition;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.YoClass;
import org.melvario.addon.BaseAddon;
import org.melvario.util.CollectionUtils;

public class RatingAttrDao extends RatingDaoBase<RatingAttrTable> {
    public RatingAttrDao() {
        super(RatingAttrTable.INSTANCE);
    }

    /**
     * Returns null only when the object's type matches neither a class nor an addon code;
     * otherwise returns a map keyed by attribute code, which may be empty. The class lookup runs
     * first, so a type known as both a class and an addon uses the class attributes.
     */
    @Nullable
    public Map<String, RatingAttr> getAttrMap(@NonNull ObjectDescriptor objectDescriptor) {
        Map<String, RatingAttr> map = new HashMap<>();
        YoClass yoClass = getBookDb().getClassManager().findClass(new String[]{objectDescriptor.getType()});
        List<AttributeDefinition> atts;
        if (yoClass != null) {
            atts = yoClass.getAttributes();
        } else {
            BaseAddon baseAddon = getBookDb().getClassManager().findAddonByCode(objectDescriptor.getType());
            if (baseAddon == null) return null;
            atts = baseAddon.getAttributes();
        }
        for (AttributeDefinition att : atts) {
            TableManager.Querier querier = new TableManager.Querier();
            // Only rows with the overall rating type "$" are collected here; ratings of other
            // types for the same attribute are left out.
            long[] ids = querier.selectIds(this,
                    new Condition(RatingAttrTable.targetType, objectDescriptor.getType()),
                    new Condition(RatingAttrTable.targetId, Long.valueOf(objectDescriptor.getId())),
                    new Condition(RatingAttrTable.TARGET_ATTR, att.getCode()),
                    new Condition(RatingAttrTable.ratingType, RatingConfig.OVERALL_MARK));
            // Attributes with no stored row are left out of the map rather than mapped to null;
            // when several ids match, the first is taken.
            if (CollectionUtils.isEmpty(ids)) continue;
            RatingAttr ratingAttr = findById(ids[0]);
            if (ratingAttr == null) continue;
            map.put(att.getCode(), ratingAttr);
        }
        return map;
    }

    /**
     * saveAttr relies on this lookup to choose between update and insert.
     */
    @Nullable
    public RatingAttr getAttr(@NonNull ObjectDescriptor objectDescriptor, @NonNull String code,
            @NonNull String rateType) {
        return queryAttr(objectDescriptor.getType(), objectDescriptor.getId(), code, rateType);
    }

    @Nullable
    protected RatingAttr queryAttr(@NonNull String targetType, long targetId, @NonNull String code,
            @NonNull String rateType) {
        TableManager.Querier querier = new TableManager.Querier();
        long[] ids = querier.selectIds(this,
                new Condition(RatingAttrTable.targetType, targetType),
                new Condition(RatingAttrTable.targetId, Long.valueOf(targetId)),
                new Condition(RatingAttrTable.TARGET_ATTR, code),
                new Condition(RatingAttrTable.ratingType, rateType));
        // An ambiguous match counts as not found
        if (CollectionUtils.isEmpty(ids) || ids.length > 1) return null;
        return findById(ids[0]);
    }

    /**
     * When getAttr finds a row, only the score and comment are written, so that row keeps its
     * stored show order. Otherwise a new row is inserted with the full target identity, attribute
     * code, rating type and order. The result is the update's result, or true when insertObject
     * returns zero or more.
     */
    public boolean saveAttr(@NonNull ObjectDescriptor objectDescriptor, @NonNull String code,
            @NonNull String rateType, @NonNull RatingValue ratingValue, int order) {
        Map<ColumnDef, Object> data = new HashMap<>();
        data.put(RatingTable.ratingStar, ratingValue.getScore());
        data.put(RatingTable.ratingSimple, ratingValue.getComment());
        RatingAttr attr = getAttr(objectDescriptor, code, rateType);
        if (attr != null) return updateObject(attr, data);
        attr = new RatingAttr(getBookDb().getSchema().getSequence(), getBookGid(), code, rateType,
                objectDescriptor, ratingValue, order);
        data.put(RatingTable.targetType, objectDescriptor.getType());
        data.put(RatingTable.targetId, objectDescriptor.getId());
        data.put(RatingAttrTable.TARGET_ATTR, code);
        data.put(RatingTable.ratingType, rateType);
        data.put(RatingTable.showOrder, order);
        return insertObject(attr, data) >= 0;
    }

    @NonNull
    @Override
    protected CursorReader.ListReader<RatingAttr> getQuery() {
        return new RatingAttrCursorMapper(getBookDb().getMeta(), getTable());
    }

    /**
     * Maps cursor rows to RatingAttr using the column-index map that ListReader supplies, and
     * holds the book whose sequence is stamped on every record it reads.
     */
    public class RatingAttrCursorMapper extends CursorReader.ListReader {
        private final EncryptedBook book;

        @Override
        protected Object readItem(@NonNull Map map, @NonNull Cursor cursor) {
            return readAttr(map, cursor);
        }

        protected RatingAttrCursorMapper(@NonNull EncryptedBook book,
                @NonNull TableDefinition schema) {
            super(schema);
            this.book = book;
        }

        /**
         * Every column read here must appear in idxMap. The target type and id columns are joined
         * back into an ObjectDescriptor, and the score and comment into a RatingValue.
         */
        protected RatingAttr readAttr(@NonNull Map<ColumnDef, Integer> idxMap,
                @NonNull Cursor c) {
            long authorGid = c.getLong(idxMap.get(BaseObjectTable.authorGid));
            long objectGid = c.getLong(idxMap.get(BaseObjectTable.objGid));
            long id = c.getLong(idxMap.get(TableDefinition.ID_COLUMN));
            String attr = c.getString(idxMap.get(RatingAttrTable.TARGET_ATTR));
            int star = c.getInt(idxMap.get(RatingTable.ratingStar));
            String simple = c.getString(idxMap.get(RatingTable.ratingSimple));
            String type = c.getString(idxMap.get(RatingTable.ratingType));
            int order = c.getInt(idxMap.get(RatingTable.showOrder));
            ObjectDescriptor objectDescriptor = ObjectDescriptor.ObjectDescriptors.fromTypeAndId(
                    c.getString(idxMap.get(RatingTable.targetType)),
                    c.getLong(idxMap.get(RatingTable.targetId)));
            // The book's sequence, not a stored column, supplies the book id of each record.
            return new RatingAttr(authorGid, book.getSequence(), attr, type, objectGid, id,
                    objectDescriptor, new RatingValue(star, simple), order);
        }
    }
}
