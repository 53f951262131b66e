/*
 * Page model for the offline map list. It reads an optional book gid from the page URI, keeps a
 * book selection filter, and holds the offline manager. Selection and lookup calls are forwarded
 * to that manager. getFilteredMaps narrows the manager's items to those tied to at least one
 * selected book, and the list presenter builds its rows from that result.
 */
package com.melvario.yomemory.common.map.offline;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.ui.filter.BookSelection;

import java.util.HashMap;
import java.util.Map;

import org.melvario.model.Entity;
import org.melvario.model.Pair;
import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

public abstract class MapOfflinePageBase<ID, U extends DownloadProgress,
        D extends MapOfflineItem<ID, U>> extends PageBase {

    public static final String BOOK_PARAM = "book";
    private final BookSelection bookFilter = new BookSelection();
    private final long bookGid;
    @NonNull
    private final MapOfflineManager<ID, U, D> mapOfflineManager;

    public MapOfflinePageBase(@Nullable Uri uri,
                              @NonNull MapOfflineManager<ID, U, D> mapOfflineManager) {
        super(uri);
        final String gid;
        if (uri != null) {
            gid = uri.getQueryParameter(BOOK_PARAM);
            // The query parameter is converted with Entity.DEFAULT_ID as the fallback. The
            // constructors without a URI, and the reload constructor, use DEFAULT_ID directly.
            bookGid = ObjectUtils.toLong(gid, Entity.DEFAULT_ID.longValue());
        } else {
            bookGid = Entity.DEFAULT_ID.longValue();
        }
        this.mapOfflineManager = mapOfflineManager;
        // Both constructors start the page in NEED_LOAD, so loading is always requested on first
        // use.
        setStatus(Model.LoadState.NEED_LOAD);
    }

    public MapOfflinePageBase(boolean reload,
                              @NonNull MapOfflineManager<ID, U, D> mapOfflineManager) {
        super(reload);
        this.bookGid = Entity.DEFAULT_ID.longValue();
        this.mapOfflineManager = mapOfflineManager;
        setStatus(Model.LoadState.NEED_LOAD);
    }

    public long getBookGid() {
        return bookGid;
    }

    public BookSelection getBookFilter() {
        return bookFilter;
    }

    @NonNull
    public MapOfflineManager<ID, U, D> getMapOfflineManager() {
        return mapOfflineManager;
    }

    @Nullable
    public Pair<String, D> getSelectedItem() {
        return mapOfflineManager.getSelectedItem();
    }

    public Map<String, D> getFilteredMaps() {
        // A HashMap drops the manager's insertion order, and the presenter sorts the rows
        // afterward.
        Map<String, D> filtered = new HashMap<>();
        for (Map.Entry<String, D> entry : mapOfflineManager.getItems().entrySet()) {
            boolean selected = false;
            // An item is kept as soon as one of its books is selected in the filter. An item with
            // no books is never kept.
            for (Book book : entry.getValue().getBooks()) {
                if (bookFilter.isSelected(book.getSequence())) {
                    selected = true;
                    break;
                }
            }
            if (selected) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered;
    }

    public D findItem(@NonNull String key) {
        return mapOfflineManager.findItem(key);
    }
}
