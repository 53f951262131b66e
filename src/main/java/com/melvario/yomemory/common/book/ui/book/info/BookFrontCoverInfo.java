/*
 * Holds the state of a book's front-cover screen: an EncryptedBook taken at construction, whose
 * sequence is used as the book id, and a public frontCoverFile path that BookHomeView reads.
 */
package com.melvario.yomemory.common.book.ui.book.info;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.EncryptedBook;

public class BookFrontCoverInfo extends BookInfoState<EncryptedBook> {

    public BookFrontCoverInfo(boolean isConfigChange, @NonNull EncryptedBook book) {
        super(isConfigChange, book.getSequence());
        accept(book);
    }

    public String frontCoverFile;

    @Override
    public Book getBook() {
        return getBookInfo();
    }
}
