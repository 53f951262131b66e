/*
 * Holds one book page reference set at construction; unlike the other page holder, its getter
 * carries no non-null annotation.
 */
package com.melvario.yomemory.common.ui.holder;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookPage;

public class BookRef {

    private final BookPage book;

    public BookRef(@NonNull BookPage book) {
        this.book = book;
    }

    public BookPage getBook() {
        return book;
    }
}
