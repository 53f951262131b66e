/*
 * Book error that carries a message and, optionally, the cause of another failure, with the book
 * id passed to BookException.
 */
package com.melvario.yomemory.common.book.exception;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class WrappedBookException extends BookException {

    public WrappedBookException(long bookId, String message) {
        // Two-argument form; the cause is passed on as null.
        this(bookId, message, null);
    }

    public WrappedBookException(long bookId, @NonNull String message, @Nullable Throwable cause) {
        super(bookId, message, cause);
    }
}
