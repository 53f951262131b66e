/*
 * Builds the recycler list of the read-only native day viewer. ViewerItemProvider turns a
 * BaseDayPage into typed rows: an optional tag row, one row per photo and one row per image file.
 * createHolder maps each row's class key to a view holder. The holders set view-only modes on
 * their content: tags in VIEW mode, photos outside grid mode, image models outside edit mode.
 */
package com.melvario.yomemory.v3.book.ui.day;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.ui.day.BaseDayPage;
import com.melvario.yomemory.common.book.ui.tangram.ImageTangram;
import com.melvario.yomemory.common.book.ui.tangram.ImageTangramModel;
import com.melvario.yomemory.common.book.ui.tag.TagListFragment;
import com.melvario.yomemory.common.book.ui.tag.TagListModel;
import com.melvario.yomemory.common.ui.DataViewHolder;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.RecyclerListController;
import com.melvario.yomemory.common.ui.pick.PickMode;
import com.melvario.yomemory.v3.book.BookPage;

import org.melvario.ui.adapter.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List controller of the native day viewer.
 */
public class DayNativeViewerAdapter extends RecyclerListController<Object, BaseDayPage<BookPage>> {

    /**
     * Constructor.
     *
     * @param parentLoader parent loader
     */
    protected DayNativeViewerAdapter(@NonNull final DayNativeViewerPageV3 parentLoader) {
        // The parent is the viewer page that creates this adapter in createMvcView.
        super(parentLoader);
    }

    @Override
    protected ItemAdapter createAdapter() {
        // The item adapter is the provider, which both builds the rows and creates their holders.
        return createItemProvider();
    }

    protected ViewerItemProvider createItemProvider() {
        // A new provider is made on each call.
        return new ViewerItemProvider(this);
    }

    /**
     * Turns the day into rows and creates a holder for each row class; its row keys must match the
     * classes checked in createHolder.
     */
    private static class ViewerItemProvider extends
            ListPresenter<Object, BaseDayPage<BookPage>, DayNativeViewerAdapter> {

        /**
         * Constructor.
         *
         * @param parentItemProvider parent item provider
         */
        ViewerItemProvider(@NonNull final DayNativeViewerAdapter parentItemProvider) {
            super(parentItemProvider);
        }

        @NonNull
        @Override
        protected List<MultiTypeAdapter.ViewTypeItem<Object>> buildItems(
                @NonNull final BaseDayPage<BookPage> loader) {
            // Rows come in the order tag, photos, images, but the tag row is conditional.
            final List<MultiTypeAdapter.ViewTypeItem<Object>> items = new ArrayList<>();
            final TaggedData<BookPage> tagData = loader.getObjectTagEntity();
            // The tag row is dropped when the tag entity is null or has no typed tags. For
            // example, a day with no tags, 3 photos and no images gives 3 photo rows only.
            if (tagData != null && !tagData.getTypeTagMap().isEmpty()) {
                items.add(new MultiTypeAdapter.ViewTypeItem<Object>(ViewerTagBox.class, tagData));
            }

            for (final PhotoBookItem item : loader.getDocument().getPhotos()) {
                // A photo row carries the loader's tag value for the photo, not the photo item.
                items.add(new MultiTypeAdapter.ViewTypeItem<Object>(ViewerDisabledBox.class, loader.getTagValue(item)));
            }

            for (final FileBookItem item : loader.getDocument().getImages()) {
                // An image row carries the FileBookItem itself.
                items.add(new MultiTypeAdapter.ViewTypeItem<Object>(ViewerFlagBox.class, item));
            }
            return items;
        }

        @Override
        @Nullable
        protected ViewGroup createContainer(
                @NonNull final Class<? extends ItemAdapter.ItemViewHolder<Object, ?>> clazz,
                @NonNull final DayNativeViewerAdapter adapter, @NonNull final LayoutInflater inflater) {
            // All rows use the same float-box container. It is inflated with a null root, so the
            // layout's root layout_* attributes are not applied by inflation.
            return (ViewGroup) inflater.inflate(R.layout.common_float_box, null);
        }

        @Override
        protected ItemAdapter.ItemViewHolder createHolder(
                @NonNull final Class clazz,
                @NonNull final DayNativeViewerAdapter adapter,
                @NonNull final ViewGroup container, @NonNull final ViewGroup.LayoutParams layoutParams) {
            // Matches on class identity against the keys used in buildItems.
            if (ViewerTagBox.class == clazz) {
                return new ViewerTagBox(this, container);
            }
            else if (ViewerDisabledBox.class == clazz) {
                return new ViewerDisabledBox(this, container);
            }
            else if (ViewerFlagBox.class == clazz) {
                return new ViewerFlagBox(this, container);
            }
            // Any class not produced by buildItems gets no holder.
            return null;
        }
    }

    /**
     * Tag row holder that shows tags as icons in view-only mode.
     */
    private static class ViewerTagBox extends
            DataViewHolder.TagViewHolder<BookPage, ViewerItemProvider> {

        ViewerTagBox(@NonNull final ViewerItemProvider itemProvider,
                @NonNull final ViewGroup parent) {
            super(itemProvider, parent);
        }

        /**
         * The data argument is not read; each bind sets PickMode.VIEW and the icon style, and the
         * casts require a TagListFragment content.
         */
        @Override
        protected void onBindItem(TaggedData<BookPage> data) {
            ((TagListModel) ((TagListFragment) getContent()).getModel()).setPickMode(PickMode.VIEW);
            ((TagListModel) ((TagListFragment) getContent()).getModel())
                    .setDisplayStyle(TagListModel.DisplayStyle.ICON);
        }
    }

    /**
     * Photo row holder for the viewer.
     */
    private static class ViewerDisabledBox extends
            DataViewHolder.PhotoViewHolder<ViewerItemProvider> {

        ViewerDisabledBox(@NonNull final ViewerItemProvider itemProvider,
                @NonNull final ViewGroup parent) {
            super(itemProvider, parent);
        }

        @Override
        protected boolean isGridMode() {
            // List rather than grid layout, the opposite of the editor's photo holder.
            return false;
        }
    }

    /**
     * Image-file row holder that keeps its ImageTangramModel out of edit mode.
     */
    private static class ViewerFlagBox extends DataViewHolder.BookViewHolder<ViewerItemProvider> {

        ViewerFlagBox(@NonNull final ViewerItemProvider itemProvider,
                @NonNull final ViewGroup parent) {
            super(itemProvider, parent);
        }

        /**
         * Clears edit mode on every bind; the data argument is not read.
         */
        @Override
        protected void onBindItem(FileBookItem data) {
            ((ImageTangramModel) getContent().getModel()).setEditMode(false);
        }
    }
}
