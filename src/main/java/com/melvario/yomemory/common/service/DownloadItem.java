/*
 * Describes one file to download: the object it belongs to, the server page info, the local path,
 * a title and a download id. The object is either a Book or a BookItemKey built from a book and an
 * item key. The title starts as the server file's title, and the download id stays 0 until
 * setDownloadId is called. Equality and hash use only the server file's URL, so two items with the
 * same URL count as one in sets and maps, whatever their object or local path.
 */
package com.melvario.yomemory.common.service;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookItem;

import org.melvario.model.ObjectKey;

import java.io.Serializable;

/**
 * for download task
 *
 * @param <T> task bound object
 */
public class DownloadItem<T> implements Serializable {
    public static final String DOWNLOAD_FILE_SUFFIX = "download";
    @NonNull
    private final T object;
    @NonNull
    private final PageInfo serverFile;
    @NonNull
    private final String localPath;
    @NonNull
    private String title;
    private long downloadId;

    /**
     * Private, so items are made only through forBook and forBookItem.
     */
    private DownloadItem(@NonNull T object, @NonNull PageInfo serverFile, @NonNull String localPath) {
        this.object = object;
        this.serverFile = serverFile;
        this.localPath = localPath;
        this.title = serverFile.getTitle();
    }

    public static DownloadItem<Book> forBook(@NonNull Book book, @NonNull PageInfo serverFile,
            @NonNull String localPath) {
        return new DownloadItem<Book>(book, serverFile, localPath);
    }

    public static DownloadItem<BookItem.BookItemKey> forBookItem(@NonNull Book book,
            @NonNull ObjectKey itemKey, @NonNull PageInfo serverFile, @NonNull String localPath) {
        return new DownloadItem<BookItem.BookItemKey>(
                new BookItem.BookItemKey(book, itemKey), serverFile, localPath);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass never equals a plain DownloadItem.
        if (o == null || getClass() != o.getClass()) return false;

        DownloadItem that = (DownloadItem) o;

        return serverFile.getUrl().equals(that.serverFile.getUrl());

    }

    @Override
    public int hashCode() {
        return serverFile.getUrl().hashCode();
    }

    @NonNull
    public PageInfo getServerFile() {
        return serverFile;
    }

    @NonNull
    public T getObject() {
        return object;
    }

    @NonNull
    public String getLocalPath() {
        return localPath;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    public void setTitle(@NonNull String title) {
        this.title = title;
    }
}
