/*
 * Pairs a task name with a DownloadItem. BasicTask and SimpleTask differ only in their type, and
 * DetailedTask also carries a DownloadHelper.DownloadStatus fixed at construction. EmptyTask
 * passes null for both the name and the item.
 */
package com.melvario.yomemory.common.service;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.storage.DownloadHelper;

/**
 * for download task
 *
 * @param <T> task bound object
 */
public abstract class DownloadTask<T> {
    @NonNull
    private final String name;
    @NonNull
    private final DownloadItem<T> item;

    public DownloadTask(@NonNull String name, @NonNull DownloadItem<T> item) {
        this.name = name;
        this.item = item;
    }

    @NonNull
    public DownloadItem<T> getItem() {
        return item;
    }

    public static class EmptyTask<T> extends DownloadTask<T> {
        /**
         * Protected, so only subclasses or classes in this package can create it.
         */
        protected EmptyTask() {
            super(null, null);
        }
    }

    public static class BasicTask<T> extends DownloadTask<T> {
        public BasicTask(@NonNull String name, @NonNull DownloadItem<T> item) {
            super(name, item);
        }
    }

    public static class SimpleTask<T> extends DownloadTask<T> {
        public SimpleTask(@NonNull String name, @NonNull DownloadItem<T> item) {
            super(name, item);
        }
    }

    public static class DetailedTask<T> extends DownloadTask<T> {
        @NonNull
		final DownloadHelper.DownloadStatus status;

        public DetailedTask(
                @NonNull String name, @NonNull DownloadItem<T> item,
				@NonNull DownloadHelper.DownloadStatus status) {
            super(name, item);
            this.status = status;
        }

        @NonNull
		public DownloadHelper.DownloadStatus getStatus() {
            return status;
        }
    }
}
