/*
 * Base for one offline map entry: a title, a key of type ID, a MapBound, optional download
 * progress of type U, and the books linked to the entry. Subclasses report the entry's
 * DownloadState.
 */
package com.melvario.yomemory.common.map.offline;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.map.position.MapBound;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class MapOfflineItem<ID, U extends DownloadProgress> {

    private final String title;
    private final ID key;
    @NonNull
    private final MapBound source;
    /**
     * Progress data; null when none is set, and replaceable through setData.
     */
    @Nullable
    private U data;
    /**
     * Linked books in insertion order; adding a book already present changes nothing.
     */
    private LinkedHashSet<Book> books = new LinkedHashSet<>();

    public MapOfflineItem(String title, ID key, @NonNull MapBound source, @Nullable U data) {
        this.title = title;
        this.key = key;
        this.source = source;
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public ID getKey() {
        return key;
    }

    @NonNull
    public MapBound getSource() {
        return source;
    }

    @NonNull
    public List<Book> getBooks() {
        // Returns a copy, so changes to the returned list do not reach the entry.
        return new ArrayList<>(this.books);
    }

    public boolean containsBook(@NonNull Book book) {
        return books.contains(book);
    }

    public void addBook(@NonNull Book book) {
        books.add(book);
    }

    @Nullable
    public U getData() {
        return data;
    }

    public void setData(@Nullable U data) {
        this.data = data;
    }

    public abstract DownloadState getDownloadState();

    /**
     * Values that getDownloadState may return.
     */
    public enum DownloadState {
        UNKNOWN, NOT_DOWNLOAD, WAITING, DOWNLOADING, PAUSE,
        INSTALL,
        SUCCESS, ERROR
    }
}
