/*
 * Open failure for a book whose format version cannot be handled; the version is kept as a field
 * and written into the message.
 */
package com.melvario.yomemory.common.book.exception;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.Book;

public class UnsupportedBookFormatException extends BookOpenException {

    private final int version;

    /**
     * Reads both values from the book, so format version 3 with sequence 12 gives "book format is
     * unsupported: 3" and id 12.
     */
    public UnsupportedBookFormatException(@NonNull Book book) {
        this(book.getFormatVersion(), book.getSequence());
    }

    public UnsupportedBookFormatException(int version, long bookId) {
        super(bookId, "book format is unsupported: " + version);
        this.version = version;
    }
}
