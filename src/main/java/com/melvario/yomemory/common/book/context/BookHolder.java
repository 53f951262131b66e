/*
 * Holds one BookAccessor fixed at construction and reads the book id from the sequence of the book
 * that accessor currently exposes, computing it again on each call.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;

import org.melvario.mvc.Named;

/**
 * book holder
 * 
 * @param <B> type of {@link BookAccessor}
 */
public abstract class BookHolder<B extends BookAccessor> implements com.melvario.yomemory.common.book.BookHolder<B>,
        Named {

    @NonNull
    private final B book;

    protected BookHolder(@NonNull final B book) {
        this.book = book;
    }

    @Override
    public final long getBookId() {
        return getBook().getBook().getSequence();
    }

    @Override
    public final B getBook() {
        return book;
    }

}
