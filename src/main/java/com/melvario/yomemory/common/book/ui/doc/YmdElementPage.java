/*
 * An editor page that lists a document's elements, with a PhotoDocument model and a
 * DocItemListPage view, and exposes the model's object for TagPresenter. When loading, it fills in
 * styles and the model's photoTags for a document that has a source file. When another page
 * changes the same document, it reloads asynchronously.
 */
package com.melvario.yomemory.common.book.ui.doc;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.ui.tag.TagPresenter;

import org.melvario.model.MutableObject;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.util.ObjectUtils;

public class YmdElementPage
        extends AbstractYmdEditorPage
        implements TagPresenter, Marker2 {

    @Override
    @NonNull
    public MutableObject.MutableObjectHolder<?> getObject() {
        // The cast holds because createModel always builds a PhotoDocument.
        return ((PhotoDocument) getModel()).getObject();
    }

    @Override
    public ModelHost createMvcView() {
        return createElementView();
    }

    @NonNull
    @Override
    public String getPageName() {
        return "YmdElement";
    }

    @NonNull
    public PhotoDocument newState(Uri uri) {
        return new PhotoDocument(uri);
    }

    @Override
    @NonNull
    public StatefulModel createModel(Uri uri) {
        return newState(uri);
    }

    public DocItemListPage createElementView() {
        return new DocItemListPage(this);
    }

    @Override
    protected Model.LoadState handleStatus(@NonNull DocumentBook doc) {
        try {
            // An empty source file gives EMPTY and the create/pick tip. An exception while loading
            // styles or photos gives LOAD_FAILED_LOCAL.
            if (ObjectUtils.isEmpty((CharSequence) doc.getSourceFile())) {
                return Model.LoadState.EMPTY;
            }
            final BookAccessor book = getBook();
            BookDocumentUtil.loadStyles(book, doc);
            BookDocumentUtil.loadPhotos(book, doc, ((PhotoDocument) getModel()).photoTags);
            return Model.LoadState.NORMAL;
        } catch (Exception e) {
            return Model.LoadState.LOAD_FAILED_LOCAL;
        }
    }

    @Override
    protected void releaseView() {
        // Runs after a DocReloadEvent from another page or a confirmed reuse, and reloads the
        // model off the current call.
        loadDataAsync("onContentChange");
    }
}
