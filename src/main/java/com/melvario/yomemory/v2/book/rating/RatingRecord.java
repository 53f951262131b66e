/*
 * A V2 rating record, which adds the id of the rated content to the shared rating record. The
 * short constructor is for records not yet stored, and the long one is for rows read back from the
 * table.
 */
package com.melvario.yomemory.v2.book.rating;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.rating.RatingValue;

import org.melvario.model.ObjectDescriptor;
import org.melvario.model.TimedKey;
import org.melvario.model.TypedItem;

public class RatingRecord extends com.melvario.yomemory.common.rating.RatingRecord {

    /**
     * This field is package-private and final. RatingRecordMapper fills it from the page column.
     */
    final long contentId;

    public RatingRecord(long authorGid, long bookGid,
            @NonNull String type, @NonNull ObjectDescriptor target,
            @NonNull RatingValue ratingValue) {
        // A new, unsaved record gets DEFAULT_ID for objGid and ZERO_ID for rowId and contentId,
        // and the real ids are assigned when the row is inserted.
        this(authorGid, bookGid, type, TypedItem.DEFAULT_ID, TimedKey.ZERO_ID, target, ratingValue,
                TimedKey.ZERO_ID);
    }

    public RatingRecord(long authorGid, long bookGid,
            @NonNull String type, long objGid,
            long rowId, @NonNull ObjectDescriptor target, @NonNull RatingValue ratingValue,
            final long contentId) {
        super(authorGid, bookGid, type, objGid, rowId, target, ratingValue);
        this.contentId = contentId;
    }

}
