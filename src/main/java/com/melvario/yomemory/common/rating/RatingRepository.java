/*
 * Book entity that looks up Ratable items by code, which may return null, and supplies a label and
 * guide text.
 */
package com.melvario.yomemory.common.rating;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.context.BookEntity;

public interface RatingRepository<T extends Ratable> extends BookEntity {

    @Nullable
    T findByCode(@NonNull String code);

    String getLabel();

    String getGuide();
}
