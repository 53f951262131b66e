/*
 * Unchecked book error that passes the book id to BookException and keeps the book's author and
 * the editing author as two fields.
 */
package com.melvario.yomemory.common.book.exception;

public class AuthorMismatchException extends BookException {

    private final long bookAuthor;
    private final long editAuthor;

    public AuthorMismatchException(long bookId, long bookAuthor, long editAuthor) {
        super(bookId);
        this.bookAuthor = bookAuthor;
        this.editAuthor = editAuthor;
    }
}
