/*
 * Wraps a search history record together with the book it targeted, so a view can show the book's
 * title and still read the keyword, result count and time. Equality and hashing add the book to
 * the record's own fields.
 */
package com.melvario.yomemory.common.search;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.database.SearchHistoryTable.SearchHistoryRecord;

public class SearchBookRecord extends SearchHistoryRecord {

    @NonNull
    private final EncryptedBook book;

    public SearchBookRecord(@NonNull EncryptedBook book, @NonNull SearchHistoryRecord record) {
        // The target book is taken from book.getSequence() rather than from the record, so the
        // stored sequence always matches the wrapped book.
        super(record.getKeyWord(), book.getSequence(), record.getResultCount(), record.getTime());
        this.book = book;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SearchBookRecord that = (SearchBookRecord) o;

        return book.equals(that.book);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + book.hashCode();
        return result;
    }

    @NonNull
    public EncryptedBook getBook() {
        return book;
    }
}
