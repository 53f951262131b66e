/*
 * Pick model whose choices are string keys, backed by a book resolved from the page URI and by a
 * list of loaded routes. The constructor sets the load state: a URI that does not resolve leaves
 * no book and marks the model INVALID, otherwise the model waits for loading. Loaded routes arrive
 * through setRouteList, which replaces the list and sorts it for display.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookOwner;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.exception.BookOpenException;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;
import com.melvario.yomemory.common.ui.pick.PickModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.melvario.model.MapEntry;
import org.melvario.mvc.Model;

public class RoutePickModel extends PickModel<String> implements BookOwner {
    private final long bookGid;
    private final BookAccessor bookContext;
    private final List<GpsItem.LoadedRoute> routeList = new ArrayList<>();

    protected RoutePickModel(@Nullable final Uri uri) {
        super(uri);
        final MapEntry<Long, BookAccessor> result = BookDependentPageModel.resolveBookFromUri(this, uri);
        if (result == null) {
            bookGid = EncryptedBook.DEFAULT_ID;
            bookContext = null;
            // With no book, the id falls back to the default and getBook throws BookOpenException
            // carrying that id.
            setStatus(Model.LoadState.INVALID);
        } else {
            bookGid = result.getKey();
            bookContext = result.getValue();
            setStatus(Model.LoadState.NEED_LOAD);
        }
    }

    @Nullable
    @Override
    protected String parseItem(@NonNull final String item) {
        // Keys pass through transformLabel, which subclasses may override; a null result is
        // allowed by the annotation.
        return transformLabel(item);
    }

    @Override
    public final long getBookId() {
        return bookGid;
    }

    @NonNull
    @Override
    public final BookAccessor getBook() {
        final BookAccessor providerHolder = bookContext;
        if (providerHolder == null) {
            throw new BookOpenException(bookGid);
        }
        return providerHolder;
    }

    public final EncryptedBook getEncryptedBook() {
        return bookContext.getBook();
    }

    @NonNull
    List<GpsItem.LoadedRoute> getRouteList() {
        return routeList;
    }

    void setRouteList(@Nullable final List<GpsItem.LoadedRoute> routeList) {
        markChanged(-1);
        // The old contents are cleared either way, so a null list leaves the model with an empty
        // route list.
        this.routeList.clear();
        if (routeList != null) {
            this.routeList.addAll(routeList);
        }
        // newest routes first
        Collections.sort(this.routeList, new Comparator<GpsItem.LoadedRoute>() {
            @Override
            public int compare(final GpsItem.LoadedRoute o1, final GpsItem.LoadedRoute o2) {
                // Later begin times sort first: begin times 2000 and 1000 give a diff of 1000, so
                // compare returns -1 and the 2000 route comes first; equal times return 0.
                long diff = o1.getBeginLocation().getTime() - o2.getBeginLocation().getTime();
                return diff > 0 ? -1 : diff == 0 ? 0 : 1;
            }
        });
    }

    @Nullable
    protected String transformLabel(@NonNull final String item) {
        return item;
    }
}
