/*
 * Turns a day page into read-only rows for the day viewer list and creates the matching view
 * holders. ViewerItemFactory.buildItems orders the rows as time range, tags (only when the page
 * has tag entries), one row per photo and one per image file, with no icon row. createHolder maps
 * each row's holder class to a new holder inside a shared container. On bind, the tag and note
 * holders switch their embedded models to non-editing modes.
 */
package com.melvario.yomemory.v2.book.ui.day;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.ui.day.BaseDayPage;
import com.melvario.yomemory.common.book.ui.tangram.ImageTangramModel;
import com.melvario.yomemory.common.book.ui.tag.TagListFragment;
import com.melvario.yomemory.common.book.ui.tag.TagListModel;
import com.melvario.yomemory.common.ui.DataViewHolder.BookViewHolder;
import com.melvario.yomemory.common.ui.DataViewHolder.PhotoViewHolder;
import com.melvario.yomemory.common.ui.DataViewHolder.TagViewHolder;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter.ViewTypeItem;
import com.melvario.yomemory.common.ui.RecyclerListController;
import com.melvario.yomemory.common.ui.pick.PickMode;
import com.melvario.yomemory.v2.book.BookPage;

import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter.ItemViewHolder;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.g.time.IsoTimeFormats;

/**
 * Recycler view adapter for Book related fragments.
 */
public class DayNativeViewerAdapterV2 extends RecyclerListController<Object, BaseDayPage<BookPage>> {

    /**
     * The factory doubles as the adapter, as in the editor adapter.
     */
    @Override
    protected ItemAdapter createAdapter() {
        return createItemFactory();
    }

    protected DayNativeViewerAdapterV2(@NonNull DayNativeViewerPageV2 bodyPage) {
        super(bodyPage);
    }

    protected ViewerItemFactory createItemFactory() {
        return new ViewerItemFactory(this);
    }

    private static class ViewerItemFactory
            extends ListPresenter<Object, BaseDayPage<BookPage>, DayNativeViewerAdapterV2> {

        ViewerItemFactory(@NonNull DayNativeViewerAdapterV2 listController) {
            super(listController);
        }

        /**
         * Example: a page with no tags, three photos and no image files gives four rows, the time
         * range followed by three photo rows.
         */
        @Override
        @NonNull
        protected List<ViewTypeItem<Object>> buildItems(@NonNull BaseDayPage<BookPage> object) {
            final List<ViewTypeItem<Object>> list = new ArrayList<>();
            list.add(new ViewTypeItem<Object>((Class) ViewerTimeRangeItem.class, object.getPage()));

            final TaggedData<BookPage> tags = object.getObjectTagEntity();
            // The tag row is left out when the page has no tag entity or its type-to-tag map is
            // empty, so an untagged page shows no tag block.
            if (tags != null && !tags.getTypeTagMap().isEmpty()) {
                list.add(new ViewTypeItem<Object>((Class) ViewerTagItem.class, tags));
            }

            // Each photo row carries the photo's TaggedData from the page, in the document's photo
            // order.
            for (final PhotoBookItem photo : object.getDocument().getPhotos()) {
                final TaggedData<PhotoBookItem> tagData = object.getTagValue(photo);
                list.add(new ViewTypeItem<Object>((Class) ViewerSelectableItem.class, tagData));
            }

            for (final FileBookItem note : object.getDocument().getImages()) {
                list.add(new ViewTypeItem<Object>((Class) ViewerNoteItem.class, note));
            }

            return list;
        }

        @Override
        @Nullable
        protected ViewGroup createContainer(
                @NonNull Class<? extends ItemViewHolder<Object, ?>> type,
                @NonNull DayNativeViewerAdapterV2 listController, @NonNull LayoutInflater inflater) {
            // Every row type gets the same common_float_box container, inflated with no parent.
            return (ViewGroup)inflater.inflate(R.layout.common_float_box, null);
        }

        @Override
        protected ItemViewHolder createHolder(
                @NonNull final Class type,
                @NonNull DayNativeViewerAdapterV2 listController, @NonNull ViewGroup container,
                @NonNull ViewGroup.LayoutParams params) {

            // Any class other than the four added in buildItems yields null.
            if (ViewerTimeRangeItem.class == type) {
                return new ViewerTimeRangeItem(this, container);
            } else if (ViewerTagItem.class == type) {
                return new ViewerTagItem(this, container);
            } else if (ViewerSelectableItem.class == type) {
                return new ViewerSelectableItem(this, container);
            } else if (ViewerNoteItem.class == type) {
                return new ViewerNoteItem(this, container);
            } else {
                return null;
            }
        }
    }

    /**
     * Common page sub view page time range item view for view page.
     */
    private static class ViewerTimeRangeItem
            extends ItemViewHolder<Object, ViewerItemFactory> {

        private final TextView beginTimeView;
        private final TextView endTimeView;

        private ViewerTimeRangeItem(@NonNull ViewerItemFactory factory,
                @NonNull ViewGroup container) {
            super(factory, container, R.layout.day_viewer_time);

            beginTimeView = (TextView)itemView.findViewById(R.id.day_viewer_BeginTime_value);
            endTimeView = (TextView)itemView.findViewById(R.id.day_viewer_EndTime_value);
            // The end-time box is hidden, so only the begin time is visible even though both text
            // views are filled on bind.
            itemView.findViewById(R.id.day_viewer_EndTime_box).setVisibility(View.GONE);
        }

        /**
         * The item arrives as Object and is cast to BookPage; buildItems gives time range rows
         * only the page itself, so the cast holds.
         */
        @Override
        protected boolean bindItemWithController(@NonNull Object item_,
                @NonNull LayoutInflater inflater, @NonNull ModelHost owner,
                @NonNull ModelView controller) {
            final BookPage item = (BookPage)item_;
            // The second flag is false here, where the editor passes true.
            beginTimeView.setText(IsoTimeFormats.formatByFlags(item.getBeginTime(), true, false));
            endTimeView.setText(IsoTimeFormats.formatByFlags(item.getEndTime(), true, false));

            return false;
        }
    }

    /**
     * Common page sub view tag switch item view for view page.
     */
    private static class ViewerTagItem
            extends TagViewHolder<com.melvario.yomemory.v2.book.BookPage, ViewerItemFactory> {

        ViewerTagItem(@NonNull ViewerItemFactory factory, @NonNull ViewGroup container) {
            super(factory, container);
        }

        /**
         * Puts the embedded tag list in VIEW pick mode with the ICON style on every bind;
         * getContent() must be a TagListFragment backed by a TagListModel.
         */
        @Override
        protected void onBindItem(TaggedData<com.melvario.yomemory.v2.book.BookPage> item) {
            ((TagListModel) ((TagListFragment) getContent()).getModelDirect())
                    .setPickMode(PickMode.VIEW);
            ((TagListModel) ((TagListFragment) getContent()).getModelDirect())
                    .setDisplayStyle(TagListModel.DisplayStyle.ICON);
        }
    }

    /**
     * Common page sub view selectable item view for view page.
     */
    private static class ViewerSelectableItem
            extends PhotoViewHolder<ViewerItemFactory> {

        ViewerSelectableItem(@NonNull ViewerItemFactory factory, @NonNull ViewGroup container) {
            super(factory, container);
        }

        /**
         * Photo rows use list mode here rather than the editor's grid mode.
         */
        @Override
        protected boolean isGridMode() {
            return false;
        }
    }

    /**
     * Common page sub view note item view for view page.
     */
    private static class ViewerNoteItem
            extends BookViewHolder<ViewerItemFactory> {

        ViewerNoteItem(@NonNull ViewerItemFactory factory, @NonNull ViewGroup container) {
            super(factory, container);
        }

        /**
         * Each bind turns edit mode off on the note's ImageTangramModel.
         */
        @Override
        protected void onBindItem(FileBookItem item) {
            ((ImageTangramModel) getContent().getModelDirect())
                    .setEditMode(false);
        }
    }
}
