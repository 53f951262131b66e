/*
 * Matches books with each other by sequence number and edit history. findBookById looks for the
 * same book or an earlier one it replaced, and findNewerVersion looks for a book that replaced a
 * given one. listUnmatchedBooks loads the stored books and keeps each one that has no usable local
 * directory and no newer version in newerBooks.
 */
package com.melvario.yomemory.common.book.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.melvario.model.Pair;
import org.melvario.util.CollectionUtils;

public class BookMatcher {

    @Nullable
    public static Book findBookById(@NonNull List<? extends Book> bookList, @NonNull Book book) {
        // indexOf compares with equals, so an equal entry is returned first; only if there is none
        // does the history scan run.
        final int i = bookList.indexOf(book);
        if (i >= 0) return bookList.get(i);
        final long[] history = book.getBookHistory();
        // The first list entry whose sequence appears in the book's own history wins. For example,
        // a book with history {3, 5} matches a list entry with sequence 5.
        for (Book b : bookList) {
            if (CollectionUtils.contains(history, b.getSequence())) return b;
        }
        return null;
    }

    @Nullable
    public static Book findNewerVersion(@Nullable Collection<Book> newerBooks,
                                        @NonNull Book matchingBook) {
        if (newerBooks == null) return null;
        for (Book b : newerBooks) {
            // All three tests must pass. For example, with matchingBook sequence 7 and serial 3, a
            // book with sequence 9, history {5, 7} and serial 4 qualifies, but serial 3 does not
            // because the comparison is strict. The first match in iteration order is returned.
            if (b.getSequence() != matchingBook.getSequence()
                    && CollectionUtils.contains(b.getBookHistory(), matchingBook.getSequence())
                    && b.getEditVersion().getSerialNumber() > matchingBook.getEditVersion().getSerialNumber())
                return b;
        }
        return null;
    }

    public static List<Pair<String, EncryptedBook>> listUnmatchedBooks(@NonNull List<? extends Book> loadedBooks, @NonNull Collection<Book> newerBooks) {
        final List<Pair<String, EncryptedBook>> stored = BookFactory.Store.loadBooksFromStorage();
        List<Pair<String, EncryptedBook>> unmatched = new ArrayList<>();
        for (Pair<String, EncryptedBook> pair : stored) {
            final EncryptedBook b = pair.getSecond();
            // A stored book that is also loaded counts as unmatched only when its book directory
            // is not a directory or lists no files. A stored book that is not loaded goes straight
            // to the newer-version check.
            if (CollectionUtils.containsEqual(loadedBooks, b)) {
                File bookDir = new File(BookPaths.getBookDir(b.getFormatVersion(), b.getSequence()));
                if (!bookDir.isDirectory() || CollectionUtils.isEmpty(bookDir.listFiles())) {
                    if (findNewerVersion(newerBooks, b) == null) unmatched.add(pair);
                }
            } else {
                if (findNewerVersion(newerBooks, b) == null) unmatched.add(pair);
            }
        }
        return unmatched;
    }
}
