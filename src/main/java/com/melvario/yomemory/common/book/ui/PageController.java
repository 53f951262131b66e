/*
 * Base page controller that gets its page id either from a Uri query parameter or from page data
 * it is handed, and holds the page and its document once loaded. The Uri route leaves loading to
 * later code by setting NEED_LOAD, while the data route fills page and document at once.
 */
package com.melvario.yomemory.common.book.ui;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.document.DocumentBook;

import org.melvario.mvc.Model.LoadState;
import org.melvario.model.TimedKey;

public abstract class PageController<P extends BookPage> extends TaggedObjectPage<P> {
    public static final String PARAM_PAGE = "page";

    @NonNull
    private P page;
    @NonNull
    private DocumentBook document;
    private final long pageId;

    /**
     * The id is kept only when the inherited status is NEED_LOAD. A null Uri, or a "page"
     * parameter that is missing or not a number, sets INVALID with ZERO_ID; for example, ?page=42
     * gives pageId 42.
     */
    protected PageController(@Nullable Uri param) {
        super(param);
        if (LoadState.NEED_LOAD != getStatus()) {
            pageId = TimedKey.ZERO_ID;
            return;
        }
        if (param == null) {
            pageId = TimedKey.ZERO_ID;
            setStatus(LoadState.INVALID);
            return;
        }
        // A local is parsed first because the final field must be assigned exactly once on every
        // path, including the catch.
        final long pageId;
        try {
            pageId = Long.parseLong(param.getQueryParameter(PARAM_PAGE));
        } catch (Exception e) {
            this.pageId = TimedKey.ZERO_ID;
            setStatus(LoadState.INVALID);
            return;
        }
        this.pageId = pageId;
        setStatus(LoadState.NEED_LOAD);
    }

    protected PageController(boolean hasData, long modelContext,
                             @NonNull P data, @NonNull DocumentBook document, @NonNull TaggedData<P> tagged) {
        super(hasData, modelContext, tagged);
        this.pageId = data.getObject().getId();
        page = data;
        this.document = document;
    }

    public long getPageId() {
        return pageId;
    }

    @NonNull
    public P getPage() {
        // Page and document stay null until set by the data constructor or the setters; reading
        // them earlier throws IllegalStateException.
        if (page == null) throw new IllegalStateException("cannot access page before model loaded");
        return page;
    }

    public void setPage(@NonNull P page) {
        this.page = page;
    }

    @NonNull
    public DocumentBook getDocument() {
        if (document == null)
            throw new IllegalStateException("cannot access document before model loaded");
        return document;
    }

    public void setDocument(@NonNull DocumentBook document) {
        this.document = document;
    }

}
