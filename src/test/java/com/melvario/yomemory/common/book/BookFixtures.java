package com.melvario.yomemory.common.book;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.v3.book.page.BookContextFactory;
import com.melvario.yomemory.common.book.style.BookSettings;

/**
 * Test books, made as the app makes a local book: its book.json through BookFactory.Store and its
 * book_config.json through the format's context factory; opening it through BookFactory then
 * creates its database (only local sequences, 0 and 1, may create one).
 */
public final class BookFixtures {

    /** The local book's sequence. */
    public static final long LOCAL_BOOK = 1L;

    private BookFixtures() {
    }

    /** Writes the local book of format 4 under the current author and opens it. */
    @NonNull
    public static BookAccessor openLocalBook() {
        final EncryptedBook book = new EncryptedBook(4, "测试书", "副标题",
                AuthorSession.getInstance().getAuthor());
        book.setGid(LOCAL_BOOK);
        BookFactory.Store.saveBook(book);
        ((BookContextFactory) BookFactory.getFactory(4).getStorage()).saveBookConfig(book, new BookSettings());
        return BookFactory.openBookContext(LOCAL_BOOK);
    }
}
