/*
 * Mutable score-and-comment pair. setScore keeps scores within 0 to 5, and the no-argument
 * constructor gives score 0 and an empty comment.
 */
package com.melvario.yomemory.common.rating;

import android.support.annotation.NonNull;

public class RatingValue {

    private int score = 0;

    private String comment;

    public RatingValue(int score, String comment) {
        // Unlike setScore, this constructor stores the score as given.
        this.score = score;
        this.comment = comment;
    }

    public RatingValue() {
        this(0, "");
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        // For example, -2 becomes 0 and 9 becomes 5, while 0 through 5 pass unchanged.
        if (score < 0) {
            score = 0;
        }
        if (score > 5) {
            score = 5;
        }
        this.score = score;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(@NonNull String comment) {
        this.comment = comment;
    }
}
