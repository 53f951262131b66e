/*
 * Holds the arguments for a book info screen: whether the book is remote, its id and an optional
 * update policy. They can be built from plain values, from an already loaded BookItem, or from a
 * uri whose "policy" query parameter is matched against the UpdatePolicy codes.
 */
package com.melvario.yomemory.common.book.ui.book.info;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.ui.book.item.BookItem;

public class BookInfoArgs extends BookInfoState<BookItem> {
    private static final String POLICY_PARAM = "policy";
    @Nullable
    final UpdatePolicy policy;

    public BookInfoArgs(boolean remote, long bookId, UpdatePolicy policy) {
        super(remote, bookId);
        this.policy = policy;
    }

    public BookInfoArgs(boolean remote, @NonNull BookItem item, UpdatePolicy policy) {
        super(remote, item.book.getSequence());
        this.policy = policy;
        accept(item);
    }

    BookInfoArgs(@Nullable Uri uri) {
        super(uri);
        if (uri != null) {
            // A missing or unmatched "policy" parameter gives null, because null is the default
            // handed to fromCode.
            policy = UpdatePolicy.fromCode(uri.getQueryParameter(POLICY_PARAM), null);
        } else {
            policy = null;
        }
    }

    @Override
    public Book getBook() {
        return getBookInfo().getBook();
    }
}
