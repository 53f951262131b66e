/*
 * Defines the rating_obj table schema as a single shared instance. It adds columns for the target,
 * the rating type, the score, the comment and the page to the base object table, and it sets a
 * unique key across target and rating type.
 */
package com.melvario.yomemory.v2.book.rating;

import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;

public class RatingObjectTable extends BaseObjectTable {

    public final static ColumnDef TARGET_TYPE = new ColumnDef("target_type", ColumnType.STRING);

    public final static ColumnDef TARGET_ID = new ColumnDef("target_id", ColumnType.ID);

    public final static ColumnDef RATING_TYPE = new ColumnDef("rating_type", ColumnType.STRING);

    public final static ColumnDef RATING_STAR = new ColumnDef("rating_star", ColumnType.INT);

    public final static ColumnDef RATING_SIMPLE = new ColumnDef("rating_simple", ColumnType.STRING);

    public final static ColumnDef RATING_PAGE = new ColumnDef("rating_page", ColumnType.ID);

    /**
     * The constructor is private, so INSTANCE is the only table definition, and RatingDao and its
     * mapper both use it.
     */
    public static final RatingObjectTable INSTANCE = new RatingObjectTable();

    private RatingObjectTable() {
        super("rating_obj", ObjectType.RATING);
        this.addColumn(TARGET_TYPE);
        this.addColumn(TARGET_ID);
        this.addColumn(RATING_TYPE);
        this.addColumn(RATING_STAR);
        this.addColumn(RATING_SIMPLE);
        this.addColumn(RATING_PAGE);
        // Allows at most one row for each target and rating type. For example, a target has one
        // overall rating, so save updates that row rather than inserting another.
        addUniqueKey(TARGET_TYPE, TARGET_ID, RATING_TYPE);
    }

}
