/*
 * Shows the photos and image files of a PhotoDocument as one recycler list. The page hands list
 * building to ItemListAdapter, which flattens the model's document into typed items. The adapter
 * then creates one holder per item class inside a common_float_box container. PhotoTagHolder rows
 * carry the tag data stored in the model's photoTags map for each photo. ItemHolder rows carry the
 * FileBookItem itself and switch their tangram model into edit mode on bind.
 */
package com.melvario.yomemory.common.book.ui.doc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.tangram.ImageTangram;
import com.melvario.yomemory.common.book.ui.tangram.ImageTangramModel;
import com.melvario.yomemory.common.ui.DataViewHolder;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.RecyclerListController;

import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.FragmentController;
import org.melvario.ui.adapter.ItemAdapter;

public class DocItemListPage
        extends RecyclerListController<Object, PhotoDocument> {

    /**
     * Delegates to createItemAdapter, so a subclass can swap the adapter by overriding that more
     * narrowly typed factory instead.
     */
    @Override
    protected ItemAdapter createAdapter() {
        return createItemAdapter();
    }

    protected DocItemListPage(
            @NonNull FragmentController<PhotoDocument, ?> controller) {
        super(controller);
    }

    protected MultiTypeAdapter<Object, ? extends RecyclerListController<Object, PhotoDocument>>
    createItemAdapter() {
        return new ItemListAdapter(this);
    }

    private static class ItemListAdapter
            extends ListPresenter<Object, PhotoDocument, DocItemListPage> {

        ItemListAdapter(@NonNull DocItemListPage page) {
            super(page);
        }

        @NonNull
        @Override
        protected List<MultiTypeAdapter.ViewTypeItem<Object>> buildItems(@NonNull PhotoDocument data) {
            final List<MultiTypeAdapter.ViewTypeItem<Object>> items = new ArrayList<>();
            if (data.getDocument() != null) {
                for (final PhotoBookItem item : data.getDocument().getPhotos()) {
                    // The payload is this photo's photoTags entry, not the photo itself. A photo
                    // with no entry yields a null payload, because HashMap.get returns null for a
                    // missing key.
                    items.add(new MultiTypeAdapter.ViewTypeItem<>(
                            PhotoTagHolder.class,
                            data.photoTags.get(item)));
                }
                for (final FileBookItem item : data.getDocument().getImages()) {
                    items.add(new MultiTypeAdapter.ViewTypeItem<>(
                            ItemHolder.class,
                            item));
                }
            }
            return items;
        }

        @Nullable
        @Override
        protected ViewGroup createContainer(
                @NonNull Class<? extends ItemAdapter.ItemViewHolder<Object, ?>> viewType,
                @NonNull DocItemListPage page, @NonNull LayoutInflater inflater) {
            // Every view type gets the same float-box container, inflated without a parent.
            return (ViewGroup) inflater.inflate(R.layout.common_float_box, null);
        }

        @Override
        protected ItemAdapter.ItemViewHolder createHolder(@NonNull Class viewType,
                                                                     @NonNull DocItemListPage owner,
                                                                     @NonNull ViewGroup content,
                                                                     @NonNull ViewGroup.LayoutParams
                                                                             layoutParams) {
            // Holder classes are matched by identity against the two types buildItems emits; any
            // other class gives null.
            if (PhotoTagHolder.class == viewType) {
                return new PhotoTagHolder(this, content);
            } else if (ItemHolder.class == viewType) {
                return new ItemHolder(this, content);
            }
            return null;
        }


    }

    private static class ItemHolder extends
            DataViewHolder.BookViewHolder<ItemListAdapter> {

        ItemHolder(@NonNull ItemListAdapter presenter,
                   @NonNull ViewGroup parent) {
            super(presenter, parent);
        }

        /**
         * Binding casts the content's model to ImageTangramModel and turns edit mode on, so the
         * content must carry that model type.
         */
        @Override
        protected void onBindItem(FileBookItem data) {
            ((ImageTangramModel) getContent()
                    .getModelDirect()).setEditMode(true);
        }
    }

    private static class PhotoTagHolder extends
            DataViewHolder.PhotoViewHolder<ItemListAdapter> {

        PhotoTagHolder(@NonNull ItemListAdapter presenter,
                       @NonNull ViewGroup parent) {
            super(presenter, parent);
        }

        /**
         * Forces the photo holder into its grid layout for every row of this list.
         */
        @Override
        protected boolean isGridMode() {
            return true;
        }
    }
}
