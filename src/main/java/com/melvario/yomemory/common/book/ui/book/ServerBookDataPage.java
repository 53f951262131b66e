/*
 * Extends the book data page with the books offered by a server, kept in a map keyed by Book.
 * loadServerBooks replaces the map's contents. For each item it builds the front-cover download
 * task and writes it as JSON to that cover's partial download path. fetchFrontCover builds the
 * same task on demand for a book already in the map.
 */
package com.melvario.yomemory.common.book.ui.book;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.storage.DownloadHelper;
import com.melvario.yomemory.common.book.ui.book.item.BookItem;
import com.melvario.yomemory.common.service.DownloadItem;
import com.melvario.yomemory.common.task.factory.TaskFactory;

import org.melvario.cache.FileUtils.TextFile;
import org.melvario.cache.FileUtils.WriteMode;
import org.melvario.mvc.Model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 书库管理中心
 * Book manager center
 */
public class ServerBookDataPage extends BookDataPage {

    static final int FRONTCOVER_ATTR = 0x01;
    /**
     * LinkedHashMap keeps the load order for getServerBooks. Lookups depend on Book equality and
     * hashing, and a later item with an equal book replaces the earlier one while keeping its
     * position.
     */
    private final Map<Book, BookItem> serverBookMap = new LinkedHashMap<>();

    /**
     * 构造方法
     * Constructor
     *
     * @param savedState the saved state
     */
    protected ServerBookDataPage(@Nullable final Uri savedState) {
        super(savedState);
        setStatus(Model.LoadState.NEED_LOAD);
    }

    public Collection<BookItem> getServerBooks() {
        // Returns the map's values view, so it reflects later loads.
        return serverBookMap.values();
    }

    /* ************************************************************ *
     * server book methods
     * ************************************************************ */
    public void loadServerBooks(@NonNull final Context context,
            @Nullable final List<BookItem> data) {
        // Cleared first, so a null or empty list leaves no server books.
        serverBookMap.clear();
        if (data == null || data.isEmpty()) {
            return;
        }
        for (final BookItem item : data) {
            serverBookMap.put(item.getBook(), item);

            final DownloadItem<com.melvario.yomemory.common.book.BookItem.BookItemKey> download =
                    new TaskFactory.BookTaskFactory(item.book, item.book.getFrontCover())
                            .createTask(context, item.frontcoverDownload);

            // Each task is serialized with Gson and written to the partial download path built
            // from the book and its front cover.
            TextFile.writeText(DownloadHelper
                            .getPartDownloadPath(item.book, item.book.getFrontCover()),
                    new com.google.gson.Gson().toJson(download), WriteMode.NOWRITE);
        }

    }

    public BookItem getServerBook(@NonNull final Book book) {
        return serverBookMap.get(book);
    }

    /**
     * Creates the front cover download task of a server book.
     *
     * @return the download task, or null if the book is not a server book
     */
    public DownloadItem<com.melvario.yomemory.common.book.BookItem.BookItemKey> fetchFrontCover(@NonNull final Book book,
            @NonNull final Context context) {
        final BookItem item = serverBookMap.get(book);
        // Books not loaded from the server get no task.
        if (item == null) {
            return null;
        }

        return new TaskFactory.BookTaskFactory(item.book, item.book.getFrontCover())
                .createTask(context, item.frontcoverDownload);
    }

}
