/*
 * Builds row holders that show DICT attributes in the attribute editor list, backed by a
 * ListPresenter of BaseAttrEditItem rows. The static create method and the constructor take the
 * same presenter, container, tag cache and listener. The constructor hands the presenter,
 * container and layout to ItemViewHolder and stores the other two in final fields. Binding leaves
 * the inflated views as they are.
 */
package com.melvario.yomemory.common.book.ui.attr.edit;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.ui.ListPresenter;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;

/**
 * Holder for DICT attributes, inflating tag_array_attr_edit_box. It keeps the tag cache and
 * listener it is given.
 */
public class DictAttrEditHolder<A extends ListPresenter<BaseAttrEditItem, ?, ?>>
        extends ItemAdapter.ItemViewHolder<BaseAttrEditItem, A> {

    /**
     * Set once in the constructor from the caller's argument. Neither this nor the listener is
     * read by the binding code here.
     */
    private final TagCache attrCache;
    private final ArrayAttrEditListener listener;

    /**
     * Static factory that only forwards to the constructor. The type A is inferred from the
     * presenter argument, so callers need no explicit type argument.
     */
    public static <A extends ListPresenter<BaseAttrEditItem, ?, ?>> DictAttrEditHolder<A> create(
            @NonNull final A presenter, @NonNull final ViewGroup container,
            @NonNull final TagCache attrCache,
            @NonNull final ArrayAttrEditListener listener) {
        return new DictAttrEditHolder<>(presenter, container, attrCache, listener);
    }

    public DictAttrEditHolder(@NonNull final A presenter,
                              @NonNull final ViewGroup container,
                              @NonNull final TagCache attrCache,
                              @NonNull final ArrayAttrEditListener listener) {
        // The base class takes the layout resource id, so every DICT row inflates the same layout.
        super(presenter, container, R.layout.tag_array_attr_edit_box);

        this.attrCache = attrCache;
        this.listener = listener;
    }

    @Override
    protected boolean bindItemWithController(@NonNull final BaseAttrEditItem item,
                                             @NonNull final LayoutInflater inflater,
                                             @NonNull final ModelHost host,
                                             @NonNull final ModelView controller) {
        // Returns false and sets no views, so the row shows the layout as inflated.
        return false;
    }

    /**
     * Declares no methods.
     */
    public interface ArrayAttrEditListener {
    }
}
