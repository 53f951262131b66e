/*
 * Builds download tasks, either for one part of a book or for a whole book. Each factory derives a
 * task key from a DownloadHelper path and passes that key to the matching DownloadItem factory
 * method when creating the task.
 */
package com.melvario.yomemory.common.task.factory;

import android.content.Context;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookItem;
import com.melvario.yomemory.common.book.storage.DownloadHelper;
import com.melvario.yomemory.common.service.DownloadItem;
import com.melvario.yomemory.common.service.PageInfo;

import org.melvario.model.ObjectKey;

public abstract class TaskFactory<T> {

    public static class BookTaskFactory extends TaskFactory<BookItem.BookItemKey> {
        @NonNull
        final Book book;

        @NonNull
        final ObjectKey request;

        public BookTaskFactory(@NonNull Book book, @NonNull ObjectKey request) {
            this.book = book;
            this.request = request;
        }

        /**
         * The temporary path for this book part and request also serves as the task key.
         */
        public String getTaskKey() {
            return DownloadHelper.getPartTempPath(this.book, this.request);
        }

        public DownloadItem<BookItem.BookItemKey> createTask(@NonNull Context context, @NonNull PageInfo info) {
            // The context is not used on this path; only the book, request, page info and key go
            // into the task.
            return DownloadItem.forBookItem(book, request, info, getTaskKey());
        }
    }

    public static class BookOnlyTaskFactory extends TaskFactory<Book> {
        @NonNull
        final Book book;

        public BookOnlyTaskFactory(@NonNull Book book) {
            this.book = book;
        }

        public String getTaskKey() {
            // The book's storage path also serves as the task key.
            return DownloadHelper.getBookPath(book);
        }

        public DownloadItem<Book> createTask(@NonNull Context context, @NonNull PageInfo info) {
            DownloadItem<Book> task = DownloadItem.forBook(book, info, getTaskKey());
            // The title is the display title followed by the edit version code in parentheses, so
            // a code v2 gives Title(v2). The book must have a non-null edit version.
            task.setTitle(book.getDisplayTitle(context) + "(" + book.getEditVersion().getCode() + ")");
            return task;
        }
    }

}
