/*
 * Drives a recycler list that shows, from an OwnerDetail model, the photos that own a tag, one row
 * per photo. The adapter turns the model's photo list into view items, puts each row in a floating
 * box layout and always builds a non-grid photo holder.
 */
package com.melvario.yomemory.common.book.ui.tag.detail;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.ui.DataViewHolder.PhotoViewHolder;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter.ViewTypeItem;
import com.melvario.yomemory.common.ui.RecyclerListController;

import java.util.ArrayList;
import java.util.List;

import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.ui.adapter.ItemAdapter.ItemViewHolder;
import org.melvario.util.CollectionUtils;

public class TagPhotoOwnerListPresenter extends RecyclerListController<Object, OwnerDetail> {

    /**
     * Goes through newAdapter, so overriding that method swaps the adapter type.
     */
    @NonNull
    @Override
    protected ItemAdapter createAdapter() {
        return newAdapter();
    }

    /**
     * @param page fragment of the page.
     */
    protected TagPhotoOwnerListPresenter(@NonNull TagPhotoOwnerPage page) {
        super(page);
    }

    @NonNull
    protected TagPhotoOwnerAdapter newAdapter() {
        return new TagPhotoOwnerAdapter(this);
    }

    private static class TagPhotoOwnerAdapter extends
            ListPresenter<Object, OwnerDetail, TagPhotoOwnerListPresenter> {
        /**
         * @param presenter The controller which owns this adapter.
         */
        protected TagPhotoOwnerAdapter(@NonNull TagPhotoOwnerListPresenter presenter) {
            super(presenter);
        }

        @Override
        @NonNull
        protected List<ViewTypeItem<Object>> buildItems(@NonNull OwnerDetail model) {
            final List<ViewTypeItem<Object>> itemList = new ArrayList<>();

            // A null or empty photo list produces an empty item list. Otherwise rows keep the
            // model's photo order; for example, three photos give three PhotoViewHolder items.
            final List<PhotoBookItem> photoOwner = model.getPhotoOwner();
            if (!CollectionUtils.isEmpty(photoOwner)) {
                for (final PhotoBookItem photo : photoOwner) {
                    final ViewTypeItem<Object> item =
                            new ViewTypeItem<Object>(PhotoViewHolder.class, new TaggedData<>(photo));
                    itemList.add(item);
                }
            }
            return itemList;
        }

        @Override
        @Nullable
        protected ViewGroup createContainer(
                @NonNull Class<? extends ItemViewHolder<Object, ?>> holderClass,
                @NonNull TagPhotoOwnerListPresenter presenter, @NonNull final LayoutInflater inflater) {
            // Inflated with no parent, so the box is not attached to any view here.
            return (ViewGroup) inflater.inflate(R.layout.common_float_box, null);
        }

        @Override
        protected ItemViewHolder createHolder(
                @NonNull Class holderClass,
                @NonNull TagPhotoOwnerListPresenter presenter, @NonNull ViewGroup container,
                @NonNull ViewGroup.LayoutParams params) {
            // The requested holder class is ignored, since every item built above is a photo.
            return new TagPhotoOwnerItemHolder(this, container);
        }
    }

    private static class TagPhotoOwnerItemHolder
            extends PhotoViewHolder<TagPhotoOwnerAdapter> {

        TagPhotoOwnerItemHolder(@NonNull TagPhotoOwnerAdapter adapter, @NonNull ViewGroup container) {
            super(adapter, container);
        }

        @Override
        protected boolean isGridMode() {
            // Photos are shown as list rows, not grid cells.
            return false;
        }
    }
}
