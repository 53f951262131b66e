/*
 * Wraps a book page together with a boolean flag, both fixed when the holder is built.
 */
package com.melvario.yomemory.common.ui.holder;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookPage;

public class BookFlagHolder extends BookHolder {
    private final boolean flag;

    public BookFlagHolder(@NonNull BookPage page, boolean flag) {
        super(page);
        this.flag = flag;
    }
}
