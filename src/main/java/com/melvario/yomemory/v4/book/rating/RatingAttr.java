/*
 * Holds one stored rating of a target object, adding an optional attribute code and a display
 * position to the fields kept by RatingRecord. Every constructor taking an ObjectDescriptor ends
 * in the nine-argument form, and only that form assigns both extra fields. Forms without an object
 * gid or local id pass TimedKey.ZERO_ID and TypedItem.DEFAULT_ID in their place.
 */
package com.melvario.yomemory.v4.book.rating;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.rating.RatingRecord;
import com.melvario.yomemory.common.rating.RatingValue;

import org.melvario.model.MutableObject;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.TimedKey;
import org.melvario.model.TypedItem;

/**
 * Rating model. immutable.
 */
public class RatingAttr extends RatingRecord {

    /**
     * Null when the rating is built through a constructor that takes no attribute code, including
     * the one RatingDao's mapper uses.
     */
    @Nullable
    private final String attrCode;
    /**
     * Position among a target's ratings; zero when built from a MutableObjectHolder.
     */
    private final int    showOrder;

    /**
     * Starts with a new, empty RatingValue, no attribute code and position zero.
     */
    public RatingAttr(final long authorGid, final long bookId,
                      @NonNull final String ratingCode, final long objGid, final long id,
                      @NonNull final MutableObject.MutableObjectHolder target) {
        super(authorGid, bookId, ratingCode, objGid, id, target, new RatingValue());
        this.attrCode = null;
        this.showOrder = 0;
    }

    /**
     * RatingDao builds new ratings with this form before inserting them; the attribute code stays
     * null.
     */
    public RatingAttr(final long authorGid, final long bookId,
                      @NonNull final String ratingCode,
                      @NonNull final ObjectDescriptor target,
                      @NonNull final RatingValue ratingValue, final int showOrder) {
        this(authorGid, bookId, ratingCode, TimedKey.ZERO_ID.longValue(), TypedItem.DEFAULT_ID.longValue(), target,
             ratingValue, showOrder);
    }

    /**
     * Same as the form above, but keeps the given attribute code.
     */
    public RatingAttr(final long authorGid, final long bookId,
                      @NonNull final String attrCode,
                      @NonNull final String ratingCode,
                      @NonNull final ObjectDescriptor target,
                      @NonNull final RatingValue ratingValue, final int showOrder) {
        this(authorGid, bookId, attrCode, ratingCode, TimedKey.ZERO_ID.longValue(),
             TypedItem.DEFAULT_ID.longValue(), target, ratingValue, showOrder);
    }

    public RatingAttr(final long authorGid, final long bookId,
                      @Nullable final String attrCode,
                      @NonNull final String ratingCode, final long objGid, final long id,
                      @NonNull final ObjectDescriptor target,
                      @NonNull final RatingValue ratingValue, final int showOrder) {
        super(authorGid, bookId, ratingCode, objGid, id, target, ratingValue);
        this.attrCode = attrCode;
        this.showOrder = showOrder;
    }

    /**
     * Equivalent to the nine-argument form with a null attribute code.
     */
    public RatingAttr(final long authorGid, final long bookId,
                      @NonNull final String ratingCode, final long objGid, final long id,
                      @NonNull final ObjectDescriptor target,
                      @NonNull final RatingValue ratingValue, final int showOrder) {
        this(authorGid, bookId, null, ratingCode, objGid, id, target, ratingValue, showOrder);
    }

    public String getAttrCode() {
        return attrCode;
    }

}
