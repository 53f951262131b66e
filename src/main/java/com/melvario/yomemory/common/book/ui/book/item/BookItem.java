/*
 * Serializable holder pairing a book with page information for its front cover download and its
 * book download; all three fields are public, and only two have getters.
 */
package com.melvario.yomemory.common.book.ui.book.item;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.service.PageInfo;

import java.io.Serializable;

/**
 * Serializable item: a book with its download entries.
 */
public class BookItem implements Serializable {

    public Book book;

    public PageInfo frontcoverDownload;

    public PageInfo bookDownload;

    public Book getBook() {
        return book;
    }

    public PageInfo getFrontcoverDownload() {
        return frontcoverDownload;
    }
}
