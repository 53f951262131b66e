/*
 * Renders a markdown file from the current book into HTML and shows it in an embedded web
 * container. createPlugins builds that container with a UrlOverrideHandler. loadData reuses the
 * model's HTML path if that file still exists; otherwise it exports the markdown into a temp
 * document folder and records the result on the model. Loading ends either in showMarkdown, which
 * points the container's HtmlSourceModel at the file and sets NORMAL, or in releaseView, which
 * sets LOAD_FAILED_LOCAL; each then notifies a change. loadData relies on createPlugins having set
 * htmlBox.
 */
package com.melvario.yomemory.common.ui.markdown;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.app.DirType;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.ui.html.HtmlSourceModel;
import com.melvario.yomemory.common.ui.html.UrlOverrideHandler;
import com.melvario.yomemory.common.ui.html.WebTangramContainer;
import com.melvario.yomemory.common.util.MarkdownHtmlUtil;

import java.io.File;
import java.util.List;

import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.mvc.ViewController;
import org.melvario.util.ObjectUtils;

public class MarkdownCtrl extends BookDependentPage {
    /**
     * Assigned only in createPlugins; showMarkdown reads its model, so plugins must be created
     * before data loads.
     */
    private WebTangramContainer htmlBox;

    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        return newModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return newView();
    }

    @NonNull
    public MarkdownModel newModel(Uri uri) {
        // The overridden createModel declares no checked exception, so a book failure is rethrown
        // as IllegalArgumentException.
        try {
            return new MarkdownModel(getBook(), uri);
        } catch (BookException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public MarkdownView newView() {
        return new MarkdownView(this);
    }

    @Override
    @NonNull
    protected List<ViewController<?, ?>> createPlugins() {
        final List<ViewController<?, ?>> plugins = super.createPlugins();
        htmlBox = new WebTangramContainer(this, R.id.markdown_box);
        // false is the openExternal flag passed on to FragmentFactory.handleUri for non-http
        // links.
        htmlBox.setListener(new UrlOverrideHandler(this, false));
        plugins.add(htmlBox);
        return plugins;
    }

    @Override
    protected void loadData() {
        BookAccessor book;
        try {
            // A missing book, like a missing activity below, ends in the failed state instead of
            // an exception.
            book = getBook();
        } catch (BookException e) {
            releaseView();
            return;
        }
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            releaseView();
            return;
        }
        final MarkdownModel model = (MarkdownModel) getModel();
        String html = model.getHtmlFile();
        // An html path that came from the uri or from an earlier export is shown as is, skipping
        // the export.
        if (html != null && (new File(html)).exists()) {
            showMarkdown(html);
            return;
        }
        try {
            // The cache folder is built from the TEMP directory type, the DOCUMENT folder name and
            // the markdown path.
            String cacheFolder = AppPaths.getDefaultPath(DirType.TEMP, DirType.DOCUMENT.getFilename(), new String[]{
                    model.mdFile});
            html = MarkdownHtmlUtil
                    .exportMarkdownFile(activity, book, model.mdFile, model.cssFile, cacheFolder,
                            false);
            // An empty export result counts as a failure, the same as an exception thrown during
            // export.
            if (ObjectUtils.isEmpty(html)) {
                releaseView();
            } else {
                // Recording the path on the model lets a later loadData skip the export while the
                // file exists.
                model.setHtmlFile(html);
                showMarkdown(html);
            }
        } catch (Exception ignore) {
            releaseView();
        }
    }

    private void showMarkdown(String html) {
        MarkdownModel model = (MarkdownModel) getModel();
        HtmlSourceModel m = (HtmlSourceModel) htmlBox.getModelDirect();
        // The path is set before the status change and notification, so the view sees the new file
        // when it reacts.
        m.setPath(html);
        model.setStatus(Model.LoadState.NORMAL);
        notifyChange("loadMarkdownSuccess");
    }

    private void releaseView() {
        MarkdownModel model = (MarkdownModel) getModel();
        model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        notifyChange("loadMarkdownFailed");
    }

    @NonNull
    @Override
    public final String getPageName() {
        return "MarkdownViewer";
    }
}
