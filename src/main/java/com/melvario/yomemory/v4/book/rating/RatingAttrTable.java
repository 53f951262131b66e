/*
 * Declares the rating_attr_v4 table as one shared instance: the rating columns plus the rated
 * attribute's code, unique per target type, target id, attribute and rating type.
 */
package com.melvario.yomemory.v4.book.rating;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;

public class RatingAttrTable extends RatingTable {
    public static final ColumnDef TARGET_ATTR = new ColumnDef("target_attr", ColumnType.STRING);
    public static final RatingAttrTable INSTANCE = new RatingAttrTable();

    private RatingAttrTable() {
        super("rating_attr_v4");
        addColumn(TARGET_ATTR);
        addUniqueKey(targetType, targetId, TARGET_ATTR, ratingType);
    }
}
