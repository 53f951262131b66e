/*
 * Adapts a pick list of tag objects so that each row position maps to a book item descriptor. The
 * key for a position comes from resolveItem, which pairs the book id of the pick view's model with
 * the DynamicObject at that position. Subclasses supply the items, item count and view holders.
 */
package com.melvario.yomemory.common.book.ui.tag.pick;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.BookOwner;
import com.melvario.yomemory.common.book.HasBookId;
import com.melvario.yomemory.common.ui.pick.PickAdapter;
import com.melvario.yomemory.common.ui.pick.PickController;
import com.melvario.yomemory.common.ui.pick.PickModel;
import com.melvario.yomemory.common.ui.pick.PickView;
import com.melvario.yomemory.common.ui.pick.PickViewHolder;

import org.melvario.model.DynamicObject;

public abstract class TagPickListAdapter<M extends PickModel<BookItemDescriptor> & BookOwner,
        V extends
        PickView<BookItemDescriptor, M>, VH extends
        PickViewHolder<BookItemDescriptor, DynamicObject, M, V,
                ?>> extends PickAdapter<BookItemDescriptor, DynamicObject, M, V, VH> {

    /**
     * The owner must be a PickController or this cast fails here; only its type arguments go
     * unchecked.
     */
    protected TagPickListAdapter(@NonNull final V pickView, @NonNull final RecyclerView view) {
        //noinspection unchecked
        super(pickView, (PickController<BookItemDescriptor, M>) pickView.getOwner(), view);
    }

    /**
     * Keys are built on every call rather than stored, so a key always reflects the item now at
     * that position.
     */
    @Override
    @Nullable
    protected BookItemDescriptor getKey(final int position) {
        return resolveItem(position);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    protected BookItemDescriptor resolveItem(final int position) {
        PickView<BookItemDescriptor, ? extends PickModel<BookItemDescriptor>> view = getView();
        // With no view there is no model to take a book id from, so every position yields a null
        // key.
        if (view == null) {
            return null;
        }
        PickModel<BookItemDescriptor> model = view.getModel();
        // getItem must return a DynamicObject and the model must implement HasBookId. Otherwise these casts
        // throw ClassCastException.
        DynamicObject item = (DynamicObject) getItem(position);
        return BookItemDescriptor.BookItemDescriptorFactory
                .newDescriptorFromIds(((HasBookId) model).getBookId(), item);
    }
}
