/*
 * Holds the markdown, css and html paths that MarkdownCtrl renders, read from the page uri's "md",
 * "css" and "html" query parameters. If the base model's status is not NEED_LOAD after
 * construction, the bundled demo asset is used with no css or html. Otherwise a missing md falls
 * back to the demo asset, and a missing css falls back to the book's css path.
 */
package com.melvario.yomemory.common.ui.markdown;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;

import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

public class MarkdownModel extends BookDependentPageModel {
    public static final String MD_FILE_PARAM = "md";
    public static final String CSS_FILE_PARAM = "css";
    public static final String HTML_FILE_PARAM = "html";

    @NonNull
    final String mdFile;
    @Nullable
    final String cssFile;

    @Nullable
    private String htmlFile = null;

    public MarkdownModel(@NonNull BookAccessor book, @Nullable Uri uri) {
        super(uri);
        if (Model.LoadState.NEED_LOAD != getStatus()) {
            mdFile = "file:///android_asset/demo.md";
            cssFile = null;
            htmlFile = null;
            return;
        }
        String mdFile = null;
        String cssFile = null;
        String htmlFile = null;
        if (uri != null) {
            mdFile = uri.getQueryParameter(MD_FILE_PARAM);
            cssFile = uri.getQueryParameter(CSS_FILE_PARAM);
            htmlFile = uri.getQueryParameter(HTML_FILE_PARAM);
        }
        this.mdFile = ObjectUtils.isEmpty(mdFile) ? "file:///android_asset/demo.md" : mdFile;
        if (ObjectUtils.isEmpty(cssFile)) {
            String bookCss;
            try {
                // Any failure to locate the book's css aborts model creation with a
                // RuntimeException.
                bookCss = BookFileUtil.getBookCssPath(book);
            } catch (BookException e) {
                throw new RuntimeException("load book css file failed");
            }
            this.cssFile = bookCss;
        } else {
            this.cssFile = cssFile;
        }
        // An empty html parameter counts as absent, so loadData renders it.
        this.htmlFile = ObjectUtils.isEmpty(htmlFile) ? null : htmlFile;
        // The parsed model always ends in NEED_LOAD, so the controller's loadData runs.
        setStatus(Model.LoadState.NEED_LOAD);
    }

    @Nullable
    String getHtmlFile() {
        return htmlFile;
    }

    void setHtmlFile(@NonNull String htmlFile) {
        this.htmlFile = htmlFile;
    }
}
