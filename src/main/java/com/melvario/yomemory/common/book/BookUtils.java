/*
 * Helpers over the installed-book list and the event bus. The two status checks use
 * BookInstallManager's book list, comparing against the NORMAL status. clearStickyBookEvents
 * removes the sticky download tasks tagged "book" and any sticky RequireBookDataEvent.
 */
package com.melvario.yomemory.common.book;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.service.RequireBookDataEvent;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;
import com.melvario.yomemory.common.book.ui.book.BookItem;
import com.melvario.yomemory.common.book.ui.book.BookStatusType;
import com.melvario.yomemory.common.service.DownloadTask;

import org.simple.eventbus.EventBus;

public class BookUtils {

    /**
     * if book list exist not-normal book.
     */
    public static boolean hasNonNormalBooks() {
        BookInstallManager bookManager = BookInstallManager.getInstance();
        // Compares sizes, so with 5 books of which 4 are NORMAL it returns true.
        return bookManager.getBooksByType(BookStatusType.NORMAL).size() !=
                bookManager.getBooks().size();
    }

    /**
     * check if the book is not normal.
     *
     * @param bookId book id.
     * @return boolean, true:not normal, false:normal.
     */
    public static boolean isNotNormalBook(@NonNull long bookId) {
        BookItem book = BookInstallManager.getInstance().getStateById(bookId);
        // An id that the install manager does not know counts as not normal.
        if (null == book) return true;
        return BookStatusType.NORMAL != book.getType();
    }

    public static void clearStickyBookEvents() {
        // Only tasks posted under the tag "book" are removed; sticky tasks under other tags stay.
        EventBus.getDefault().removeStickyEvent(DownloadTask.BasicTask.class, "book");
        EventBus.getDefault().removeStickyEvent(DownloadTask.SimpleTask.class, "book");
        EventBus.getDefault().removeStickyEvent(RequireBookDataEvent.class);
    }
}
