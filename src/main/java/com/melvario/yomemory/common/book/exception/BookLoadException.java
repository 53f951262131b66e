/*
 * Load failure tied to an EncryptedBook: the book's sequence becomes the BookException id, and the
 * book object itself is kept in a package-visible field.
 */
package com.melvario.yomemory.common.book.exception;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;

public class BookLoadException extends BookException {

    @NonNull
    final EncryptedBook book;

    /**
     * Message-only form; the cause is passed on as null.
     */
    public BookLoadException(@NonNull EncryptedBook book, String message) {
        this(book, message, null);
    }

    public BookLoadException(@NonNull EncryptedBook book, @NonNull String message, @Nullable Throwable cause) {
        // book must be non-null here, since getSequence is called on it before the field is
        // assigned.
        super(book.getSequence(), message, cause);
        this.book = book;
    }
}
