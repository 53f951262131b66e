/*
 * Error about one BookItem: its getBookId value becomes the exception id and the item is kept in a
 * package-visible field.
 */
package com.melvario.yomemory.common.book.exception;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookItem;

public class BookObjectException extends BookException {

    final BookItem object;

    public BookObjectException(@NonNull BookItem object) {
        super(object.getBookId());
        this.object = object;
    }
}
