/*
 * Event payloads posted on the EventBus, such as by BookInstallService. EmptyEvent carries
 * nothing. InstallResultEvent carries the path, the book (null when BookInstallService reports a
 * failure) and a success flag, and only the book has a getter. ProgressEvent wraps a
 * ProgressTracker by reference, so if the sender keeps updating that tracker, a subscriber reading
 * it later sees the newer values.
 */
package com.melvario.yomemory.common.book.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.EncryptedBook;

import org.melvario.util.ProgressTracker;

public class ServiceEvent {
    public static class EmptyEvent extends ServiceEvent {
    }

    public static class InstallResultEvent extends ServiceEvent {
        @NonNull
        private final String bookPath;
        @Nullable
        private final Book book;
        private final boolean success;

        public InstallResultEvent(@NonNull String bookPath, @Nullable Book book, boolean success) {
            this.bookPath = bookPath;
            this.book = book;
            this.success = success;
        }

        @Nullable
        public Book getBook() {
            return book;
        }
    }

    public static class ProgressEvent extends ServiceEvent {
        @NonNull
        private final ProgressTracker<EncryptedBook, String> progress;

        public ProgressEvent(@NonNull ProgressTracker<EncryptedBook, String> progress) {
            this.progress = progress;
        }

        @NonNull
        public ProgressTracker<EncryptedBook, String> getProgress() {
            return progress;
        }
    }
}
