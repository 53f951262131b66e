package com.melvario.yomemory.v4.book.rating;

/**
 * Rating table.
 */
public class RatingTable2 extends RatingTable {

    public static final RatingTable2 instance = new RatingTable2();

    private RatingTable2() {
        super("rating_obj_v4");

        // One row per target, target id and rating type; findRatingByAttr depends on this.
        addUniqueKey(targetType, targetId, ratingType);
    }
}
