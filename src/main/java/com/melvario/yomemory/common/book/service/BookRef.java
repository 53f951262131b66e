/*
 * Holds one non-null Book in a final field; no accessor exposes it.
 */
package com.melvario.yomemory.common.book.service;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.Book;

public class BookRef {
    @NonNull
    private final Book book;

    public BookRef(@NonNull Book book) {
        this.book = book;
    }
}
