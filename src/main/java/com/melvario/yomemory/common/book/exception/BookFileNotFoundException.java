/*
 * Open failure for a missing book file; the filename goes into the message and is also kept as a
 * field.
 */
package com.melvario.yomemory.common.book.exception;

public class BookFileNotFoundException extends BookOpenException {

    private final String filename;

    public BookFileNotFoundException(long bookId, String filename) {
        super(bookId, "book file not found: " + filename);
        this.filename = filename;
    }
}
