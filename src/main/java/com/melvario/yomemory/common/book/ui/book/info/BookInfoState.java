/*
 * Base model for book-info pages, holding a book id and the loaded info of type B. The Uri
 * constructor derives both the id and the load status from the page address. The other constructor
 * takes the id directly and leaves the status for the subclass to set. Loaders hand their result
 * in through accept, and isBookInfoMissing tells them whether a load is still needed.
 */
package com.melvario.yomemory.common.book.ui.book.info;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.HasBookId;

import org.melvario.model.Consumer;
import org.melvario.model.TypedItem;
import org.melvario.mvc.Model.LoadState;

abstract class BookInfoState<B> extends PageBase implements HasBookId, Consumer<B> {
    private final long bookGid;

    // the book id is read from the "book" query parameter; a missing or bad id makes the state invalid
    protected BookInfoState(@Nullable Uri uri) {
        super(uri);
        if (uri == null) {
            bookGid = TypedItem.DEFAULT_ID;
            setStatus(LoadState.INVALID);
            return;
        }
        // The id stays DEFAULT_ID when the parameter is absent or not a number. parseLong throws
        // NumberFormatException for both null and text such as "abc", and the catch swallows it.
        long gid = TypedItem.DEFAULT_ID;
        try {
            gid = Long.parseLong(uri.getQueryParameter("book"));
        } catch (Exception ignored) {
        }
        // An id that parses to DEFAULT_ID itself is also treated as invalid.
        if (TypedItem.DEFAULT_ID == gid) {
            bookGid = TypedItem.DEFAULT_ID;
            setStatus(LoadState.INVALID);
        } else {
            bookGid = gid;
            setStatus(LoadState.NEED_LOAD);
        }
    }

    protected BookInfoState(boolean isConfigChange, long gid) {
        super(isConfigChange);
        bookGid = gid;
    }

    @Override
    public long getBookId() {
        return bookGid;
    }

    /**
     * The field is null until accept is called, so callers check isBookInfoMissing before relying
     * on getBookInfo.
     */
    protected B bookInfo;

    @NonNull
    public B getBookInfo() {
        return bookInfo;
    }

    @Override
    public void accept(B bookInfo) {
        this.bookInfo = bookInfo;
    }

    public boolean isBookInfoMissing() {
        return bookInfo == null;
    }

    public abstract Book getBook();
}
