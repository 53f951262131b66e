/*
 * Immutable wrapper around one non-null book page, which getBook returns exactly as it was given
 * to the constructor.
 */
package com.melvario.yomemory.common.ui.holder;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookPage;

public class BookHolder {
    @NonNull
    private final BookPage book;

    public BookHolder(@NonNull BookPage book) {
        this.book = book;
    }

    @NonNull
    public BookPage getBook() {
        return book;
    }
}
