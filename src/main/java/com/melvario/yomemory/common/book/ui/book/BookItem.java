/*
 * Wraps a Book with the BookStatusType of a list row, and items are built only through the static
 * factories, one per type. Equality and hash code depend only on the runtime class and the book.
 * So an install row and a download row for the same book are different items, while two rows of
 * the same kind are equal whatever their state. InstallItem and DownloadItem hold state that their
 * setters change in place.
 */
package com.melvario.yomemory.common.book.ui.book;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.storage.DownloadHelper.DownloadStatus;

public class BookItem {
    @NonNull final Book book;
    @NonNull private BookStatusType type;

    private BookItem(@NonNull final Book book, @NonNull final BookStatusType type) {
        this.book = book;
        this.type = type;
    }

    /**
     * A null status is stored as UNSET by the InstallItem constructor.
     */
    static InstallItem createInstall(@NonNull final Book book, final BookInstallManager.InstallStatus status) {
        return new InstallItem(book, status);
    }

    static BookItem createNormal(@NonNull final Book book) {
        return new BookItem(book, BookStatusType.NORMAL);
    }

    static DownloadItem createDownload(@NonNull final Book book,
                                       @NonNull final com.melvario.yomemory.common.service.DownloadItem<Book> bookCallback,
                                       @NonNull final com.melvario.yomemory.common.service.DownloadItem<com.melvario.yomemory.common.book.BookItem.BookItemKey> taskCallback,
                                       @Nullable final DownloadStatus status) {
        return new DownloadItem(book, bookCallback, taskCallback, status);
    }

    /**
     * Comparing classes first makes items of different subclasses unequal, even for the same book.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BookItem item = (BookItem) o;

        return book.equals(item.book);
    }

    @Override
    public int hashCode() {
        // Uses only the book, which keeps it consistent with equals, since equal items always have
        // equal books.
        return book.hashCode();
    }

    @NonNull
    public BookStatusType getType() {
        return type;
    }

    static class InstallItem extends BookItem {
        @NonNull private BookInstallManager.InstallStatus installState;

        private InstallItem(@NonNull final Book book,
                      @Nullable BookInstallManager.InstallStatus status) {
            super(book, BookStatusType.INSTALL);
            // Null is replaced so that getInstallState can keep its non-null promise.
            this.installState = status == null? BookInstallManager.InstallStatus.UNSET : status;
        }

        @NonNull
        public BookInstallManager.InstallStatus getInstallState() {
            return installState;
        }

        void setInstallState(@NonNull final BookInstallManager.InstallStatus installState) {
            this.installState = installState;
        }
    }

    /**
     * Fully qualified names keep the service DownloadItem apart from this nested class of the same
     * name. bookCallback is typed by Book, and taskCallback by the book item key.
     */
    static class DownloadItem extends BookItem {
        @NonNull private final com.melvario.yomemory.common.service.DownloadItem<Book> bookCallback;
        @NonNull private final com.melvario.yomemory.common.service.DownloadItem<com.melvario.yomemory.common.book.BookItem.BookItemKey> taskCallback;
        /**
         * The latest download status; it is null until one is known and is replaced through
         * setProgress.
         */
        @Nullable private DownloadStatus progress;

        private DownloadItem(@NonNull final Book book,
                     @NonNull final com.melvario.yomemory.common.service.DownloadItem<Book> bookCallback,
                     @NonNull final com.melvario.yomemory.common.service.DownloadItem<com.melvario.yomemory.common.book.BookItem.BookItemKey> taskCallback,
                     @Nullable final DownloadStatus status) {
            super(book, BookStatusType.DOWNLOAD);
            this.bookCallback = bookCallback;
            this.taskCallback = taskCallback;
            this.progress = status;
        }

        @Nullable
        public com.melvario.yomemory.common.service.DownloadItem<Book> getBookCallback() {
            return bookCallback;
        }

        @NonNull
        public com.melvario.yomemory.common.service.DownloadItem<com.melvario.yomemory.common.book.BookItem.BookItemKey> getTaskCallback() {
            return taskCallback;
        }

        @Nullable
        public DownloadStatus getProgress() {
            return progress;
        }

        void setProgress(@Nullable final DownloadStatus progress) {
            this.progress = progress;
        }
    }
}
