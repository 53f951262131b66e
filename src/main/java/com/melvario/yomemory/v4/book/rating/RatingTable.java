/*
 * Defines the columns shared by rating tables: the rated object's type and id, the rating type,
 * the star score, a text comment and a display order. Subclasses name the table and may add
 * columns, as RatingAttrTable does.
 */
package com.melvario.yomemory.v4.book.rating;

import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;

public class RatingTable extends BaseObjectTable {
    public static final ColumnDef targetType = new ColumnDef("target_type", ColumnType.STRING);
    public static final ColumnDef targetId = new ColumnDef("target_id", ColumnType.ID);
    public static final ColumnDef ratingType = new ColumnDef("rating_type", ColumnType.STRING);
    /**
     * saveAttr writes the score into ratingStar and the comment into ratingSimple.
     */
    public static final ColumnDef ratingStar = new ColumnDef("rating_star", ColumnType.INT);
    public static final ColumnDef ratingSimple = new ColumnDef("rating_simple", ColumnType.STRING);
    public static final ColumnDef showOrder = new ColumnDef("show_order", ColumnType.INT);

    RatingTable(String tableName) {
        super(tableName, ObjectType.RATING);
        addColumn(targetType);
        addColumn(targetId);
        addColumn(ratingType);
        addColumn(ratingStar);
        addColumn(ratingSimple);
        addColumn(showOrder);
    }
}
