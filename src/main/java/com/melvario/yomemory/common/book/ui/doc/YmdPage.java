/*
 * Generic base for pages whose model is a DocModel. loadData fills in only what the model lacks,
 * so a model that already holds its object or document keeps it. A failed object lookup ends with
 * LOAD_FAILED_LOCAL instead of NEED_LOAD.
 */
package com.melvario.yomemory.common.book.ui.doc;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.document.DocumentBook;

import org.melvario.model.MutableObject;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;

/**
 * Base page for DocModel pages. It resolves the object and its document, then sets NEED_LOAD.
 */
public abstract class YmdPage<M extends DocModel, V extends FragmentView<M>>
        extends BookDependentPage<M, V> {

    @Override
    protected void loadData() {
        final DocModel model = getControllerModel();
        final BookAccessor book = getBook();

        if (model.isObjectNull()) {
            final MutableObject.MutableObjectHolder object = book.getBookConfig().find(model);
            if (object == null) {
                model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                // Returns without setting NEED_LOAD, so the failed status is the one that stays.
                return;
            }
            model.accept(object);
        }

        // A null result from loadDocument leaves the document unset, but the status still becomes
        // NEED_LOAD.
        if (model.getDocument() == null) {
            final DocumentBook doc = DocModel.loadDocument(book, model);
            if (doc != null) {
                model.setDocument(doc);
            }
        }

        model.setStatus(Model.LoadState.NEED_LOAD);
    }
}
