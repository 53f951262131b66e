package com.melvario.yomemory.common.book.exception;

import org.melvario.model.TypedItem;

/**
 * Unchecked base type for book errors. gid is the book id, or TypedItem.DEFAULT_ID when none is
 * given.
 */
public class BookException extends RuntimeException {

    private final long gid;

    public BookException() {
        this.gid = TypedItem.DEFAULT_ID;
    }

    /**
     * The message is null.
     */
    public BookException(long bookId) {
        this(bookId, null);
    }

    public BookException(long bookId, String message) {
        this(bookId, message, null);
    }

    public BookException(long gid, String message, Throwable cause) {
        super(message, cause);
        this.gid = gid;
    }

}
