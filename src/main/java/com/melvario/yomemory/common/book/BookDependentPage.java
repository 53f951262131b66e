/*
 * Base controller for pages bound to one book. Its final getters forward to the model, which must
 * be a BookOwner, so the book id and accessor always come from the model.
 */
package com.melvario.yomemory.common.book;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.app.YomController;

import org.melvario.mvc.FragmentView;

public abstract class BookDependentPage<M extends PageBase & BookOwner, V extends FragmentView<M>> extends
        YomController<M, V>
        implements BookScreen<M, V> {
    @Override
    public final long getBookId() {
        return getModel().getBookId();
    }

    @Override
    @NonNull
    public final BookAccessor getBook() {
        return getModel().getBook();
    }
}
