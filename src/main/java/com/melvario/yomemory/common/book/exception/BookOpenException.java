/*
 * Base for failures to open a book; the id-only form builds a default message such as "open book
 * failed: 7", while subclasses supply their own text through the protected message form.
 */
package com.melvario.yomemory.common.book.exception;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class BookOpenException extends BookException {

    public BookOpenException(long bookId) {
        this(bookId, "open book failed: " + bookId, null);
    }

    protected BookOpenException(long bookId, String message) {
        this(bookId, message, null);
    }

    public BookOpenException(long bookId, @NonNull String message, @Nullable Throwable cause) {
        super(bookId, message, cause);
    }
}
