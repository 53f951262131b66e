/*
 * Drives the document preview tab: it renders the model's document to an HTML file and shows it in
 * a web tangram container. When handleStatus receives a document with a source file, it calls
 * updateVisibility with force set. That method reuses or deletes the existing file, decodes a new
 * one on a background thread, then marks the model NORMAL and notifies listeners. Swipe refresh, a
 * successful return from the editor, CSS import and content changes all lead back into loading or
 * rendering. YmdPreviewView supplies the buttons that call reloadDocument, openEditor, pickCss and
 * the other page actions.
 */
package com.melvario.yomemory.common.book.ui.doc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.document2.DocumentCodec;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.storage.BookPageHelper;
import com.melvario.yomemory.common.ui.html.HtmlSourceModel;
import com.melvario.yomemory.common.ui.html.UrlOverrideHandler;
import com.melvario.yomemory.common.ui.html.WebTangramContainer;
import com.melvario.yomemory.common.util.PickHelper;
import com.melvario.yomemory.common.util.UrlUtil;

import java.io.File;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.melvario.model.MutableObject;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.ThreadMode2;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.mvc.ViewController;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.UiUtil;

public class YmdPreviewPage extends AbstractYmdEditorPage implements Marker2 {
    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        return newState(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createView();
    }

    /**
     * Set in createPlugins and read by updateVisibility and YmdPreviewView, so it is null until
     * plugins are created.
     */
    WebTangramContainer htmlView;

    @Override
    protected void releaseView() {
        // Any content change reloads the model data asynchronously.
        loadDataAsync("onContentChange");

    }

    public YmdPreviewView createView() {
        return new YmdPreviewView(this);
    }

    @NonNull
    @Override
    protected List<ViewController<?, ?>> createPlugins() {
        final List<ViewController<?, ?>> plugins = super.createPlugins();
        // init preview html
        htmlView = new WebTangramContainer(this, R.id.doc_editor_web_box);
        htmlView.setListener(new UrlOverrideHandler(this, true));
        plugins.add(htmlView);

        // Runs only after htmlView is set, because updateVisibility writes its path. When the
        // document names a source file, force is false, so an existing HTML file is shown rather
        // than rebuilt.
        final DocumentBook doc = ((DocEditModel) getControllerModel()).getDocument();
        if (doc != null) {
            if (!ObjectUtils.isEmpty(doc.getSourceFile())) {
                updateVisibility(false);
            }
        }

        return plugins;
    }

    @NonNull
    public DocEditModel newState(Uri uri) {
        return new DocEditModel(uri);
    }

    @Override
    protected Model.LoadState handleStatus(@NonNull final DocumentBook doc) {
        // A document without a source file is EMPTY, and nothing is rendered.
        if (ObjectUtils.isEmpty(doc.getSourceFile())) {
            return Model.LoadState.EMPTY;
        }

        final DocEditModel model = (DocEditModel) getControllerModel();
        // A BookPage with no show types gets them loaded from the book config before rendering.
        if (BookPage.class.isInstance(model.getObject())) {
            final BookPage page = (BookPage) model.getObject();
            if (CollectionUtils.isEmpty(page.getShowTypes())) {
                new BookPageHelper().loadPageTypes(getBook().getBookConfig(), page);
            }
        }

        // Because force is true, any cached HTML is deleted and the document is decoded again. The
        // call returns before decoding ends, and the background task sets NORMAL again later.
        updateVisibility(true);
        return Model.LoadState.NORMAL;
    }

    void reloadDocument() {
        loadDataAsync("reloadDocument");
        // Listeners receive this page and the document the model holds at posting time, while the
        // asynchronous load may still be running.
        EventBus.getDefault().post(new DocReloadEvent(this, ((DocEditModel) getControllerModel()).getDocument()));
    }

    private void updateVisibility(boolean force) {
        final BookAccessor accessor;
        try {
            // Without an accessible book there is nothing to render, so the method stops silently.
            accessor = getBook();
        } catch (BookException ignored) {
            return;
        }
        final EncryptedBook book = accessor.getBook();
        final DocModel model = (DocModel) this.getControllerModel();
        final DocumentBook doc = model.getDocument();

        // A missing document ends as EMPTY with a toast; listeners are still notified so the view
        // can react.
        if (doc == null) {
            model.setStatus(Model.LoadState.EMPTY);
            UiUtil.showToast(R.string.doc_not_create);
            notifyChange("showHtml");
            return;
        }

        final String path = BookDocumentUtil.buildHtmlPath(book, doc);

        final File file = new File(path);
        if (file.exists()) {
            // An existing file with force false is shown as it is. With force true it is deleted
            // and rebuilt, and a failed delete stops with a toast, leaving the model status
            // unchanged.
            if (force) {
                if (!file.delete()) {
                    UiUtil.showToast(R.string.doc_edit_clear_html_failed);
                    return;
                }
            } else {
                // In compat mode the path is not pushed to the web container; only the change
                // notice is sent.
                if (!YomApp.flags.compatMode) {
                    ((HtmlSourceModel) this.htmlView.getModel()).setPath(file.getAbsolutePath());
                }
                notifyChange("showHtml");
                return;
            }
        }

        // Compat mode shows a LOADING state while decoding runs.
        if (YomApp.flags.compatMode) {
            model.setStatus(Model.LoadState.LOADING);
            notifyChange("showHtml");
        }

        UiUtil.runOnThread(getPageName() + ".", ThreadMode2.ASYNC, new Runnable() {
            @Override
            public void run() {
                // The background task stops if the page has lost its activity, which
                // decodeToHtmlFile takes as its first argument.
                final FragmentActivity activity = getHostActivity();
                if (activity == null) {
                    return;
                }
                // Photos are loaded into the document before decoding only when they are not
                // already initialized.
                if (!doc.isPhotoInitialized()) {
                    BookDocumentUtil.loadPhotos(accessor, doc);
                }
                final String path = new DocumentCodec
                        .DocumentDecoder(accessor)
                        .decodeToHtmlFile(activity, model.getObject());
                // An empty result is logged and the container keeps its previous path, but the
                // status still becomes NORMAL.
                if (ObjectUtils.isEmpty(path)) {
                    LogUtil.warn(getPageName(), "html file is empty", null);
                } else {
                    ((HtmlSourceModel) htmlView.getModel()).setPath(path);
                    LogUtil.debug(getPageName(), "Owner: " + UrlUtil.buildObjectUrl(model.getEncryptedBook(), model.getObject()), null);
                    LogUtil.debug(getPageName(), "Doc: " + UrlUtil.buildObjectUrl(model.getDocument()), null);
                    LogUtil.debug(getPageName(), new File(path).length() + ": " + path, null);
                }

                // Setting NORMAL and notifying both happen on the background thread after
                // decoding.
                model.setStatus(Model.LoadState.NORMAL);
                notifyChange("convertMarkdownToHtml");
            }
        });
    }

    void openEditor() {
        final DocEditModel model = (DocEditModel) getControllerModel();
        final MutableObject.MutableObjectHolder obj = model.getObject();
        // Opening the editor needs a document; without one the call does nothing.
        if (model.getDocument() == null) {
            return;
        }

        final Bundle params = new Bundle();
        // The editor page receives the owner object as book id, entity code, sequence and id.
        params.putLong("book", model.getBookId());
        params.putString("type", obj.getObject().getEntity().getCode());
        params.putLong("gid", obj.getObject().getSequence());
        params.putLong("id", obj.getObject().getId());

        FragmentFactory.startPageWithAction(this, "doc_edit", params, Intent.ACTION_EDIT, createRequestCode
                (
                        "YmdPreview.YMD_EDIT", new ActivityResultCallback.AsyncResultCallback() {
                            @Override
                            public void onActivityResult(int resultCode, @Nullable Intent data) {
                                // Only a RESULT_OK return reloads the document; any other result
                                // leaves the preview unchanged.
                                if (Activity.RESULT_OK != resultCode) {
                                    return;
                                }

                                loadDataAsync("editDocFile");
                            }
                        }
                ));
    }

    void pickCss() {
        // The picker is limited to the CSS mime type, and the chosen value goes to importCss.
        PickHelper.startFilePick(this, getString(R.string.book_edit_css_import),
                createRequestCode("YmdPreview.CSS_PICK", new ActivityResultHandler.AsyncResultHandler() {
                    @Override
                    protected void onValueSelected(@NonNull String s) {
                        importCss(s);
                    }
                }),
                new String[]{BookFileType.CSS.getMimeType()});
    }

    /**
     * Returns false only for an empty value or a non-BookPage owner. Otherwise it returns true,
     * including when the import fails, in which case a database-error toast is shown.
     */
    private boolean importCss(@NonNull String s) {
        if (ObjectUtils.isEmpty(s)) {
            return false;
        }

        final Class<BookPage> pageClass = BookPage.class;
        final MutableObject.MutableObjectHolder holder = ((DocEditModel) getControllerModel()).getObject();
        if (!pageClass.isInstance(holder)) {
            return false;
        }

        final BookPage page = (BookPage) holder;
        final BookAccessor accessor = getBook();

        boolean success;
        try {
            // A null item or any exception counts as failure. On success the page's CSS file is
            // set to the new item's id before the HTML is rebuilt with force.
            final FileBookItem data = BookDocumentUtil.createCssItem(accessor, page, s);
            success = null != data;
            if (success) {
                page.setCssFile(data.getObject().getId());
            }
        } catch (Exception ignored) {
            success = false;
        }
        if (!success) {
            UiUtil.showToast(R.string.common_database_error);
            return true;
        }

        updateVisibility(true);
        return true;
    }

    @Override
    @NonNull
    public String getPageName() {
        return "YmdPreview";
    }
}
