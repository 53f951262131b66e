/*
 * Failure for a missing book, with the id both stored and written into the message, e.g. id 42
 * gives "book not found: 42".
 */
package com.melvario.yomemory.common.book.exception;

public class BookNotFoundException extends BookException {

    public BookNotFoundException(long bookId) {
        super(bookId, "book not found: " + bookId);
    }
}
