/*
 * Singleton definition of the rating_obj_v4 table, where each target type, target id and rating
 * type combination is unique.
 */
package com.melvario.yomemory.v4.book.rating;

/**
 * Rating table.
 */
public class RatingObjTable extends RatingTable {

    public static final RatingObjTable instance = new RatingObjTable();

    private RatingObjTable() {
        super("rating_obj_v4");

        addUniqueKey(targetType, targetId, ratingType);
    }
}
