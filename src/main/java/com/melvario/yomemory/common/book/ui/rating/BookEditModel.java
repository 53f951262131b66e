/*
 * Base model for a rating edit page. It holds the rating code used to find a rating configuration,
 * and the rating record once setRatingObject has been called. The code comes either from the page
 * Uri or from the object's class code.
 */
package com.melvario.yomemory.common.book.ui.rating;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.document.AttributiveObjectPageModel;
import com.melvario.yomemory.common.rating.RatingRecord;

import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

public abstract class BookEditModel<RO extends RatingRecord>
        extends AttributiveObjectPageModel {

    static final String RATING_PARAM = "rating";

    private RO ratingObject;

    @NonNull
    private final String ratingCode;

    /**
     * ratingCode is final, so every return path assigns it. It takes the rating query parameter
     * only when the parent left the status at NEED_LOAD and the Uri is non-null. For example,
     * ?rating=abc gives abc, while a missing or empty parameter gives an empty string, and a null
     * Uri also marks the model INVALID.
     */
    BookEditModel(@Nullable Uri uri) {
        super(uri);
        if (Model.LoadState.NEED_LOAD != getStatus()) {
            this.ratingCode = "";
            return;
        }
        if (null == uri) {
            setStatus(Model.LoadState.INVALID);
            this.ratingCode = "";
            return;
        }
        String query = uri.getQueryParameter(RATING_PARAM);
        if (!ObjectUtils.isEmpty(query)) {
            this.ratingCode = query;
        } else {
            this.ratingCode = "";
        }
    }

    @SuppressWarnings("unchecked")
    public BookEditModel(boolean isNew, long bookGid, @NonNull String classCode, long objectGid, long gid) {
        super(isNew, bookGid, classCode, objectGid, gid);
        // Here ratingCode is the object's class code, the key of its rating config.
        this.ratingCode = classCode;
    }

    @NonNull
    public String getRatingCode() {
        return ratingCode;
    }

    public RO getRatingObject() {
        return ratingObject;
    }

    public void setRatingObject(@NonNull RO ratingObject) {
        this.ratingObject = ratingObject;
    }

}
