/*
 * Builds the recycler list behind the reference page. The adapter reads an OwnerDetail model and
 * emits one tag row for each owner class that has objects, then one row per photo. It creates a
 * class holder or a photo holder depending on each row's holder class. Every row is placed in the
 * same floating box container.
 */
package com.melvario.yomemory.common.book.ui.tag.detail;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.ui.tag.TagListFragment;
import com.melvario.yomemory.common.book.ui.tag.TagListModel;
import com.melvario.yomemory.common.ui.DataViewHolder.PhotoViewHolder;
import com.melvario.yomemory.common.ui.DataViewHolder.TagViewHolder;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter.ViewTypeItem;
import com.melvario.yomemory.common.ui.RecyclerListController;
import com.melvario.yomemory.common.ui.pick.PickMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.ui.adapter.ItemAdapter.ItemViewHolder;
import org.melvario.util.CollectionUtils;

/**
 * Lists the objects referring to a tag, grouped by class, followed by the photos.
 */
public class TagReferenceListPresenter extends RecyclerListController<Object, OwnerDetail> {

    /**
     * Delegates to newAdapter, so subclasses can replace the adapter.
     */
    @NonNull
    @Override
    protected ItemAdapter createAdapter() {
        return newAdapter();
    }

    /**
     * @param page fragment of the page.
     */
    protected TagReferenceListPresenter(@NonNull TagReferencePage page) {
        super(page);
    }

    @NonNull
    protected TagReferenceAdapter newAdapter() {
        return new TagReferenceAdapter(this);
    }

    private static class TagReferenceAdapter extends
            ListPresenter<Object, OwnerDetail, TagReferenceListPresenter> {
        /**
         * @param presenter The controller which owns this adapter.
         */
        protected TagReferenceAdapter(@NonNull TagReferenceListPresenter presenter) {
            super(presenter);
        }

        @Override
        @NonNull
        protected List<ViewTypeItem<Object>> buildItems(@NonNull OwnerDetail model) {
            final List<ViewTypeItem<Object>> itemList = new ArrayList<>();
            // Without a host page the rows have nothing to bind to, so the list stays empty.
            final TagReferencePage page = (TagReferencePage) getHostOwner();
            if (page == null) {
                return itemList;
            }

            // Rows follow the set's iteration order; a class whose item list is null or empty gets
            // no row.
            final Set<YoClass> ownerClasses = model.getOwnerKeys();
            for (final YoClass item : ownerClasses) {
                final List<DynamicObject> ownerItems = model.getItems(item);
                if (CollectionUtils.isEmpty(ownerItems)) {
                    continue;
                }
                // Items are copied into a fresh list before wrapping, so each row holds its own
                // list rather than the model's.
                List<DynamicObject> dynamicOwnerItems = new ArrayList<>();
                for (DynamicObject ownerItem : ownerItems) {
                    dynamicOwnerItems.add(ownerItem);
                }

                //noinspection unchecked
                final TaggedData<YoClass> data = new TaggedData<>(item, dynamicOwnerItems);
                // The class itself is the row data and its objects travel with it, shown by a
                // TagViewHolder.
                final ViewTypeItem<Object> viewItem = new ViewTypeItem<Object>(
                        TagViewHolder.class, data);
                itemList.add(viewItem);
            }

            // Photo rows always come after all class rows. Example: class A with two objects,
            // class B with none and three photos give four rows, A first and then the three
            // photos.
            final List<PhotoBookItem> photoOwner = model.getPhotoOwner();
            if (!CollectionUtils.isEmpty(photoOwner)) {
                for (final PhotoBookItem photo : photoOwner) {
                    //noinspection unchecked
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
                @NonNull TagReferenceListPresenter presenter, @NonNull final LayoutInflater inflater) {
            // Inflated with no parent, the same way for every holder class.
            return (ViewGroup) inflater.inflate(R.layout.common_float_box, null);
        }

        @Override
        protected ItemViewHolder<Object, ?> createHolder(
                @NonNull Class holderClass,
                @NonNull TagReferenceListPresenter presenter, @NonNull ViewGroup container,
                @NonNull ViewGroup.LayoutParams params) {
            // Picks the holder by exact class match; any other holder class yields null.
            Object result;
            if (TagViewHolder.class == holderClass) {
                result = new TagReferenceClassHolder(this, container);
            } else if (PhotoViewHolder.class == holderClass) {
                result = new TagReferencePhotoHolder(this, container);
            } else {
                result = null;
            }
            //noinspection unchecked
            return (ItemViewHolder<Object, ?>) result;
        }
    }

    /**
     * Binds a class row; its data is the owner class and its content is cast to a TagListFragment.
     */
    private static class TagReferenceClassHolder
            extends TagViewHolder<YoClass, TagReferenceAdapter> {

        TagReferenceClassHolder(@NonNull TagReferenceAdapter adapter, @NonNull ViewGroup container) {
            super(adapter, container);
        }

        /**
         * Sets the content's TagListModel to show the class name in the title, in view pick
         * mode and icon style.
         */
        @Override
        protected void onBindItem(@NonNull TaggedData<YoClass> data) {
            ((TagListModel) ((TagListFragment) getContent()).getModel())
                    .setTitle(itemView.getContext().getResources().getString(
                            R.string.tag_detail_reference_by_class,
                            DrawableFactory.resolve(data.getData().getNameDesc())
                    ));
            ((TagListModel) ((TagListFragment) getContent()).getModel())
                    .setPickMode(PickMode.VIEW);
            ((TagListModel) ((TagListFragment) getContent()).getModel())
                    .setDisplayStyle(TagListModel.DisplayStyle.ICON);
        }
    }

    private static class TagReferencePhotoHolder
            extends PhotoViewHolder<TagReferenceAdapter> {

        TagReferencePhotoHolder(@NonNull TagReferenceAdapter adapter, @NonNull ViewGroup container) {
            super(adapter, container);
        }

        /**
         * Photo rows are drawn as list rows, not grid cells.
         */
        @Override
        protected boolean isGridMode() {
            return false;
        }
    }
}
