/*
 * Builds the recycler list of the native day editor. EditorItemProvider turns an EditableDayPage
 * into typed rows: one tag-picking row, one row per photo and one row per image file. createHolder
 * then maps each row's class key to a view holder. The holders put their content into
 * edit-oriented modes when bound, which sets this adapter apart from DayNativeViewerAdapter.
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
 * List controller of the native day editor.
 */
public class DayNativeEditorAdapter extends
        RecyclerListController<Object, BaseDayPage.EditableDayPage<BookPage>> {

    /**
     * Constructor.
     *
     * @param parentLoader parent loader
     */
    public DayNativeEditorAdapter(@NonNull final DayNativeEditorPageV3 parentLoader) {
        // The parent is the editor page that creates this adapter in createMvcView, and it
        // supplies the EditableDayPage model.
        super(parentLoader);
    }

    @Override
    protected ItemAdapter createAdapter() {
        // The item adapter is the provider itself, so row building and holder creation both live
        // in EditorItemProvider.
        return createItemProvider();
    }

    /**
     * Returns a new provider on each call; createAdapter relies on this hook.
     */
    protected EditorItemProvider createItemProvider() {
        return new EditorItemProvider(this);
    }

    /**
     * Turns the loaded day into rows and creates a holder for each row class; the class used as a
     * row's key must be the same class that createHolder checks for.
     */
    private static class EditorItemProvider extends ListPresenter<Object,
                BaseDayPage.EditableDayPage<BookPage>, DayNativeEditorAdapter> {

        /**
         * Constructor.
         *
         * @param parentItemProvider parent item provider
         */
        EditorItemProvider(@NonNull final DayNativeEditorAdapter parentItemProvider) {
            super(parentItemProvider);
        }

        @NonNull
        @Override
        protected List<MultiTypeAdapter.ViewTypeItem<Object>> buildItems(
                @NonNull final BaseDayPage.EditableDayPage<BookPage> loader) {
            // Rows come in a fixed order: the tag box, then photos in document order, then image
            // files. For example, 2 photos and 1 image give 4 rows: tag, photo, photo, image.
            final List<MultiTypeAdapter.ViewTypeItem<Object>> items = new ArrayList<>();
            // The tag row is added even when the day has no tags, so the picker is always there;
            // the viewer skips it in that case.
            items.add(new MultiTypeAdapter.ViewTypeItem<Object>(EditorTagPickBox.class, loader.getObjectTagEntity()));

            for (final PhotoBookItem item : loader.getDocument().getPhotos()) {
                // A photo row carries the loader's tag value for that photo, not the PhotoBookItem
                // itself.
                items.add(new MultiTypeAdapter.ViewTypeItem<Object>(EditorEnabledBox.class, loader.getTagValue(item)));
            }

            for (final FileBookItem item : loader.getDocument().getImages()) {
                // An image row carries the FileBookItem directly, and EditorFlagBox.onBindItem
                // receives it.
                items.add(new MultiTypeAdapter.ViewTypeItem<Object>(EditorFlagBox.class, item));
            }
            return items;
        }

        @Override
        @Nullable
        protected ViewGroup createContainer(
                @NonNull final Class<? extends ItemAdapter.ItemViewHolder<Object, ?>> clazz,
                @NonNull final DayNativeEditorAdapter adapter, @NonNull final LayoutInflater inflater) {
            // Every row class gets the same float-box container. Because it is inflated with a
            // null root, the layout_* attributes on the root of that layout are not applied by
            // inflation.
            return (ViewGroup) inflater.inflate(R.layout.common_float_box, null);
        }

        @Override
        protected ItemAdapter.ItemViewHolder createHolder(
                @NonNull final Class clazz,
                @NonNull final DayNativeEditorAdapter adapter,
                @NonNull final ViewGroup container, @NonNull final ViewGroup.LayoutParams layoutParams) {
            // Matches on class identity, so only the exact classes used as keys in buildItems
            // produce a holder.
            if (EditorTagPickBox.class == clazz) {
                return new EditorTagPickBox(this, container);
            }
            else if (EditorEnabledBox.class == clazz) {
                return new EditorEnabledBox(this, container);
            }
            else if (EditorFlagBox.class == clazz) {
                return new EditorFlagBox(this, container);
            }
            // Any other class gets no holder.
            return null;
        }
    }

    /**
     * Tag row holder that shows the day's tags as icons in add-picking mode.
     */
    private static class EditorTagPickBox extends
            DataViewHolder.TagViewHolder<BookPage, EditorItemProvider> {

        EditorTagPickBox(@NonNull final EditorItemProvider itemProvider,
                @NonNull final ViewGroup parent) {
            super(itemProvider, parent);
        }

        /**
         * The bound data is not read; each bind instead sets up the content's TagListModel, whose
         * casts require the content to be a TagListFragment.
         */
        @Override
        protected void onBindItem(TaggedData<BookPage> data) {
            ((TagListModel) ((TagListFragment) getContent()).getModel()).setPickMode(PickMode.PICK_ADD);
            ((TagListModel) ((TagListFragment) getContent()).getModel())
                    .setDisplayStyle(TagListModel.DisplayStyle.ICON);
        }
    }

    /**
     * Photo row holder for the editor.
     */
    private static class EditorEnabledBox extends
            DataViewHolder.PhotoViewHolder<EditorItemProvider> {

        EditorEnabledBox(@NonNull final EditorItemProvider itemProvider,
                @NonNull final ViewGroup parent) {
            super(itemProvider, parent);
        }

        @Override
        protected boolean isGridMode() {
            // Grid layout for editor photos; the viewer's photo holder returns false.
            return true;
        }
    }

    /**
     * Image-file row holder whose content model is an ImageTangramModel.
     */
    private static class EditorFlagBox extends DataViewHolder.BookViewHolder<EditorItemProvider> {

        EditorFlagBox(@NonNull final EditorItemProvider itemProvider,
                @NonNull final ViewGroup parent) {
            super(itemProvider, parent);
        }

        /**
         * Puts the model into edit mode on every bind; the data argument is not read.
         */
        @Override
        protected void onBindItem(FileBookItem data) {
            ((ImageTangramModel) getContent().getModel()).setEditMode(true);
        }
    }
}
