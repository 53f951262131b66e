/*
 * Shows the document linked to a book object as read-only html. loadData looks up the object only
 * when the model lacks it, then renders the document if it has a source file. Before display,
 * showHtml checks the document with verifyObject; it reuses an existing html file or decodes one
 * on a background thread. Link handling is delegated to a UrlOverrideHandler, and the request
 * results it consumes send the web view back one page.
 */
package com.melvario.yomemory.common.book.ui.doc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.document2.DocumentCodec;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.ui.html.HtmlSourceModel;
import com.melvario.yomemory.common.ui.html.UrlOverrideHandler;
import com.melvario.yomemory.common.ui.html.WebTangramContainer;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;
import java.util.List;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject;
import org.melvario.mvc.AbstractModel;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.mvc.ViewController;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class YmdHtmlViewerPage extends BookDependentPage {

    WebTangramContainer webView;
    /**
     * Kept as a field so that onRequestResult can offer each request result to the same handler
     * the web container uses.
     */
    private UrlOverrideHandler webClient;

    @NonNull
    @Override
    public StatefulModel createModel(final Uri uri) {
        return createState(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createPresenter();
    }

    @NonNull
    public DocModel createState(final Uri uri) {
        return new DocModel.Viewer(uri);
    }

    public YmdHtmlViewerView createPresenter() {
        return new YmdHtmlViewerView(this);
    }

    @NonNull
    @Override
    protected List<ViewController<?, ?>> createPlugins() {
        final List<ViewController<?, ?>> list = super.createPlugins();
        this.webView = new WebTangramContainer(this, R.id.diary_viewer_web_box);
        this.webView.setListener(webClient = new UrlOverrideHandler(this, false));

        list.add(this.webView);

        final DocModel model = (DocModel) getControllerModel();

        DocumentBook doc = model.getDocument();
        // Renders at plugin creation only when the model already holds both its object and a
        // document with a source file.
        if (doc != null && !ObjectUtils.isEmpty(doc.getSourceFile()) && !model.isObjectNull()) {
            showHtml();
        }
        return list;
    }

    @Override
    public void onRequestResult(@NonNull final AbstractModel.Request request, final int result,
                                final Intent data) {
        // When the URL handler consumes the result, the page resets to NORMAL and returns to the
        // previous URL. Other results go to the superclass.
        if (webClient.handleResult(request, result, data)) {
            backToLastUrl();
        } else {
            super.onRequestResult(request, result, data);
        }
    }

    @Override
    protected void loadData() {
        final DocModel model = (DocModel) getControllerModel();
        final BookAccessor book = getBook();

        // A model that already carries its object skips the lookup. An object missing from the
        // book marks the page INVALID.
        if (model.isObjectNull()) {
            final MutableObject.MutableObjectHolder object = book.getBookConfig().find(model);
            if (object == null) {
                model.setStatus(Model.LoadState.INVALID);
                notifyChange("loadData");
                return;
            }
            model.accept(object);
        }

        final DocumentBook doc = DocModel.loadDocument(book, (DocModel) getControllerModel());
        // A document without a source file is not rendered, but the notification below is still
        // sent.
        if (doc != null && !ObjectUtils.isEmpty(doc.getSourceFile())) {
            showHtml();
        }
        notifyChange("loadData");
    }

    private void backToLastUrl() {
        ((DocModel) getControllerModel()).setStatus(Model.LoadState.NORMAL);
        webView.getNavigator().goBack();
        notifyChange("backToLastUrl");
    }

    private void showHtml() {
        final BookAccessor navigator;
        try {
            navigator = getBook();
        } catch (final BookException e) {
            return;
        }
        final Activity context = getHostActivity();
        if (context == null) {
            return;
        }
        final EncryptedBook bookFile = navigator.getBook();
        final DocModel model = (DocModel) getControllerModel();
        final MutableObject.MutableObjectHolder oh = model.getObject();

        final DocumentBook doc = model.getDocument();
        if (doc == null) {
            model.setStatus(Model.LoadState.EMPTY);
            notifyChange("showHtml");
            return;
        }
        // A document that fails verification gets a failed state with the blocked icon and is
        // never decoded.
        if (!navigator.verifyObject(doc, null)) {
            model.setState(Model.LoadState.LOAD_FAILED_LOCAL,
                    Message2.ofResId(R.string.book_object_verify_failed_title),
                    Message2.ofResId(R.string.book_object_verify_failed_message),
                    DrawableDescriptor.fromResource(ThumbnailUtil.blockedAppIcon)
            );
            notifyChange("showHtml");
            return;
        }

        final String htmlPath = BookDocumentUtil.buildHtmlPath(bookFile, doc);
        final File htmlFile = new File(htmlPath);
        final boolean exits = htmlFile.exists();
        // Unlike the editor, an existing html file is always reused here, with no forced rebuild.
        if (exits) {
            ((HtmlSourceModel) webView.getModel()).setPath(htmlFile.getAbsolutePath());
            notifyChange("showHtml");
            return;
        }

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Photos are loaded only when the document's photo list is empty.
                        if (doc.getPhotos().isEmpty()) {
                            BookDocumentUtil.loadPhotos(navigator, doc);
                        }

                        try {
                            final DocumentCodec.DocumentDecoder decoder
                                    = new DocumentCodec.DocumentDecoder(navigator);
                            final String htmlFile = decoder.decodeToHtmlFile(context, oh);
                            ((HtmlSourceModel) webView.getModel()).setPath(htmlFile);
                        } catch (Exception ex) {
                            LogUtil.error(getPageName(), "convert book diary to html failed", null);
                            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                        }
                        notifyChange("convertMarkdownToHtml");
                    }
                }, getPageName() + ".convertMarkdownToHtml"
        ).start();
    }

    @NonNull
    @Override
    public final String getPageName() {
        return "YmdHtmlViewer";
    }
}
