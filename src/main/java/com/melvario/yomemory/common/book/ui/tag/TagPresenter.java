package com.melvario.yomemory.common.book.ui.tag;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookOwner;
import com.melvario.yomemory.common.book.BookScreen;

import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.ActivityProvider;

/**
 * Book screen that works on a single object.
 *
 * @param <M> model type
 * @param <V> view type
 */
public interface TagPresenter<M extends StatefulModel & BookOwner, V extends ModelHost<M>>
        extends BookScreen<M, V>, ActivityProvider {

    /**
     * Holder of the single object this screen works on; implementations must never return null.
     */
    @NonNull
    MutableObjectHolder<?> getObject();
}
