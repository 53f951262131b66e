/*
 * Book error with an id and an optional message; the one-argument form leaves the message null
 * through BookException.
 */
package com.melvario.yomemory.common.book.exception;

import android.support.annotation.NonNull;

public class BookErrorException extends BookException {

    public BookErrorException(long bookId) {
        super(bookId);
    }

    public BookErrorException(long bookId, @NonNull String message) {
        super(bookId, message);
    }
}
