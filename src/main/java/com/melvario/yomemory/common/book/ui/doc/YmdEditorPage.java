/*
 * A document editor page that builds a DocModel.Editor model and a YmdEditorView and shows the
 * model's title in the toolbar. Besides the base page's own EventBus registration, it registers a
 * separate PageEventSubscriber from onCreate to onDestroy; that subscriber forwards photo and
 * image click events to dispatchers on the main thread. When loading, a document with a source
 * file counts as loaded, and otherwise the page tries to create the document file.
 */
package com.melvario.yomemory.common.book.ui.doc;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.ui.event.PhotoActionDispatcher;
import com.melvario.yomemory.common.book.ui.event.SimpleActionDispatcher;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoActionEvent;
import com.melvario.yomemory.common.book.ui.tangram.ImageTangram;

import java.lang.ref.WeakReference;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.util.ObjectUtils;

public class YmdEditorPage
        extends AbstractYmdEditorPage
        implements Marker2 {

    /**
     * A separate object, created per page, that carries the click handlers and is registered apart
     * from the page itself.
     */
    private final PageEventSubscriber subscriber = new PageEventSubscriber(
            this);

    @Override
    public ModelHost createMvcView() {
        return createEditorView();
    }

    @Override
    @NonNull
    public StatefulModel createModel(Uri uri) {
        return newState(uri);
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        // super.onCreate registers the page; this adds the subscriber, and onDestroy removes it.
        EventBus.getDefault().register(subscriber);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(subscriber);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        // The title is refreshed each time the toolbar menu is built; returning true keeps the
        // menu.
        updateTitle();
        return true;
    }

    @Override
    @NonNull
    public String getPageName() {
        // The base class prefixes its request keys with this name, so changing it changes those
        // keys.
        return "YmdEditor";
    }

    public YmdEditorView createEditorView() {
        return new YmdEditorView(this);
    }

    @NonNull
    public DocModel.Editor newState(Uri uri) {
        return new DocModel.Editor(uri);
    }

    void updateTitle() {
        final Toolbar toolbar = getToolbar();
        if (null == toolbar) {
            return;
        }
        final DocModel.Editor model = (DocModel.Editor) getModel();
        // An empty title gives the plain editor title; otherwise the title is inserted into
        // doc_edit_title_format.
        if (ObjectUtils.isEmpty((CharSequence) model.getTitle())) {
            toolbar.setTitle(R.string.doc_edit_title);
        } else {
            toolbar.setTitle(getActivity().getResources()
                    .getString(R.string.doc_edit_title_format,
                            model.getTitle()));
        }
    }

    /**
     * DocReloadEvents from other pages leave this page's view as it is.
     */
    @Override
    protected void releaseView() {
        // do nothing
    }

    @Override
    protected Model.LoadState handleStatus(@NonNull DocumentBook doc) {
        // A source file means the document is ready. Otherwise createDocument is tried, and a
        // failure gives EMPTY, which shows the create/pick tip.
        if (!ObjectUtils.isEmpty((CharSequence) doc.getSourceFile())) {
            return Model.LoadState.NORMAL;
        }
        final DocModel.Editor model = (DocModel.Editor) getModel();
        if (BookDocumentUtil.createDocument(this, getBook(), model.getObject(),
                doc)) {
            return Model.LoadState.NORMAL;
        }
        return Model.LoadState.EMPTY;
    }

    /**
     * Maps events to dispatcher calls: Plain to onOpen, Labelled to onSelect, Basic to onShow, and
     * ClickTangram to the image dispatcher's onOpen.
     */
    private static class PageEventSubscriber {

        private final WeakReference<YmdEditorPage> pageRef;

        private final PhotoActionDispatcher<YmdEditorPage> photoHandler;

        private final SimpleActionDispatcher<YmdEditorPage> imageHandler;

        PageEventSubscriber(@NonNull YmdEditorPage page) {
            pageRef = new WeakReference<>(page);
            photoHandler = new PhotoActionDispatcher<>(page);
            imageHandler = new SimpleActionDispatcher<>(page);

        }

        @Subscriber(mode = ThreadMode.MAIN)
        @SuppressWarnings("unused")
        private void onPhotoClick(@NonNull PhotoActionEvent.Plain event) {
            photoHandler.onOpen(event);
        }

        @Subscriber(mode = ThreadMode.MAIN)
        @SuppressWarnings("unused")
        private void onPhotoTagClick(@NonNull PhotoActionEvent.Labelled event) {
            photoHandler.onSelect(event);
        }

        @Subscriber(mode = ThreadMode.MAIN)
        public void onPhotoDescClick(@NonNull PhotoActionEvent.Basic event) {
            photoHandler.onShow(event);
        }

        @Subscriber(mode = ThreadMode.MAIN)
        @SuppressWarnings("unused")
        public void onImageClick(@NonNull ImageTangram.ClickTangram event) {
            imageHandler.onOpen(event);
        }
    }
}
