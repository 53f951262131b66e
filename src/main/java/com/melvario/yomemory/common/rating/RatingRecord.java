/*
 * A book item of type RATING that links a rating code and a score-and-comment value to a target
 * object. The constructors copy the incoming RatingValue into a private instance, so later changes
 * to the caller's value do not reach the record. getRatingValue hands out that internal instance
 * itself.
 */
package com.melvario.yomemory.common.rating;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.book.BookItem;

import org.melvario.model.MutableObject;
import org.melvario.model.ObjectDescriptor;

public abstract class RatingRecord extends BookItem {

    @NonNull
    private ObjectDescriptor target;
    @NonNull
    final private String ratingCode;
    @NonNull
    private final RatingValue ratingValue = new RatingValue();

    public RatingRecord(long id, long parentId, @NonNull String rating, long createdTime, long modifiedTime,
            @NonNull ObjectDescriptor target, @NonNull RatingValue value) {
        super(ObjectType.RATING, id, parentId, createdTime, modifiedTime);
        this.target = target;
        // Copying through setScore clamps the score to 0..5, so a value built as RatingValue(7,
        // "x") is stored with score 5.
        this.ratingValue.setScore(value.getScore());
        this.ratingValue.setComment(value.getComment());
        this.ratingCode = rating;
    }

    public RatingRecord(long id, long parentId, @NonNull String rating, long createdTime, long modifiedTime,
            @NonNull MutableObject.MutableObjectHolder target, @NonNull RatingValue value) {
        // The holder is unwrapped once; the record keeps the descriptor, not the holder.
        this(id, parentId, rating, createdTime, modifiedTime, target.getObject(), value);
    }

    @NonNull
    public final ObjectDescriptor getTarget() {
        return target;
    }

    @NonNull
    public final String getRatingCode() {
        return ratingCode;
    }

    @NonNull
    public final RatingValue getRatingValue() {
        return ratingValue;
    }
}
