/*
 * Model for the local book page, with Book as its info type. The Uri constructor also reads the
 * CHECK_UPDATE query flag, which defaults to false. The Book constructor marks the state NORMAL at
 * once, with checking off.
 */
package com.melvario.yomemory.common.book.ui.book.info;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.Book;

import org.melvario.mvc.Model.LoadState;
import org.melvario.util.ObjectUtils;

public class BookLocalInfo extends BookInfoState<Book> {
    public static final String CHECK_UPDATE = "CHECK_UPDATE";

    BookLocalInfo(@Nullable Uri uri) {
        super(uri);
        checkUpdate = uri != null && ObjectUtils.toBoolean(uri.getQueryParameter(CHECK_UPDATE), false);
    }

    public BookLocalInfo(boolean isConfigChange, @NonNull Book book) {
        super(isConfigChange, book.getSequence());
        checkUpdate = false;
        accept(book);
        setStatus(LoadState.NORMAL);
    }

    /**
     * BookLocalPage.onResume reads this flag and clears it when it starts the update check.
     */
    boolean checkUpdate;

    @Override
    public Book getBook() {
        return getBookInfo();
    }
}
