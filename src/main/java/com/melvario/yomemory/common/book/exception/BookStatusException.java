/*
 * Book error holding the book id and an int status code; the message is left null.
 */
package com.melvario.yomemory.common.book.exception;

public class BookStatusException extends BookException {

    final int status;

    public BookStatusException(long bookId, int status) {
        super(bookId);
        this.status = status;
    }

}
