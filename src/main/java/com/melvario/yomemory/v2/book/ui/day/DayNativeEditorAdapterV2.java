/*
 * Turns an editable day page into the rows of the day editor list and creates the view holder for
 * each row. EditorItemFactory.buildItems lays the rows out in a fixed order: time range, an
 * optional time row, icon, tags, then one row per photo and one per image file. createHolder maps
 * each row's holder class back to a new holder, and every holder sits in the same kind of
 * container. Holders bind values from the BookPage or from tag data. Their click handlers reach
 * the hosting DayNativeEditorPageV2 through factory.getHostOwner() to pick dates, pick an icon or
 * remove it.
 */
package com.melvario.yomemory.v2.book.ui.day;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.gps.FileTableManager;
import com.melvario.yomemory.common.book.ui.day.BaseDayPage.EditableDayPage;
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
import com.melvario.yomemory.common.util.ThumbnailUtil;
import com.melvario.yomemory.v2.book.BookPage;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.TimedKey;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.MediaBinder;
import org.melvario.ui.adapter.ItemAdapter.ItemViewHolder;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.IsoTimeFormats;

/**
 * Recycler view adapter for Book related fragments.
 */
public class DayNativeEditorAdapterV2
        extends RecyclerListController<Object, EditableDayPage<BookPage>> {

    /**
     * The item factory itself serves as the adapter, so rows and holders come from whatever
     * createItemFactory returns; overriding that method is the hook for changing them.
     */
    @Override
    protected ItemAdapter createAdapter() {
        return createItemFactory();
    }

    /**
     * Click handlers in the holders cast factory.getHostOwner() to DayNativeEditorPageV2, so the
     * editor page is expected to be the host reached that way.
     */
    public DayNativeEditorAdapterV2(@NonNull DayNativeEditorPageV2 bodyPage) {
        super(bodyPage);
    }

    protected EditorItemFactory createItemFactory() {
        return new EditorItemFactory(this);
    }

    /**
     * Builds the row list from an EditableDayPage and creates the holders; it is passed to every
     * holder so that each can reach the host page.
     */
    private static class EditorItemFactory
            extends ListPresenter<Object, EditableDayPage<BookPage>, DayNativeEditorAdapterV2> {
        EditorItemFactory(@NonNull DayNativeEditorAdapterV2 listController) {
            super(listController);
        }

        /**
         * Row order is fixed. The time range and icon rows both carry the BookPage itself, the tag
         * row carries the page's tag entity, each photo row carries that photo's TaggedData and
         * each note row a FileBookItem. Example: a page with two photos and one image file, and no
         * time row, yields 3 + 2 + 1 = 6 rows.
         */
        @Override
        @NonNull
        protected List<ViewTypeItem<Object>> buildItems(@NonNull EditableDayPage<BookPage> object) {
            final List<ViewTypeItem<Object>> list = new ArrayList<>();
            // The raw Class cast lets a holder class typed on BookPage be stored in a
            // ViewTypeItem<Object>; createHolder later matches on this same class.
            list.add(new ViewTypeItem<Object>((Class) EditorTimeRangeItem.class, object.getPage()));

            final String nlTime = "";
            if (!ObjectUtils.isEmpty(nlTime)) {
                list.add(new ViewTypeItem<Object>((Class) EditorTimeItem.class, nlTime));
            }

            list.add(new ViewTypeItem<Object>((Class) EditorIconItem.class, object.getPage()));
            list.add(new ViewTypeItem<Object>((Class) EditorTagItem.class,
                    object.getObjectTagEntity()));

            // A photo row receives the TaggedData looked up from the page rather than the bare
            // PhotoBookItem; an empty photo list adds no rows.
            for (final PhotoBookItem photo : object.getDocument().getPhotos()) {
                final TaggedData<PhotoBookItem> tagData = object.getTagValue(photo);
                list.add(new ViewTypeItem<Object>((Class) EditorSelectableItem.class, tagData));
            }

            // Every image file of the document becomes a note row, and these always follow all
            // photo rows.
            for (final FileBookItem note : object.getDocument().getImages()) {
                list.add(new ViewTypeItem<Object>((Class) EditorNoteItem.class, note));
            }

            return list;
        }

        @Override
        @Nullable
        protected ViewGroup createContainer(
                @NonNull Class<? extends ItemViewHolder<Object, ?>> type,
                @NonNull DayNativeEditorAdapterV2 listController, @NonNull LayoutInflater inflater) {
            // Every row type gets the same common_float_box container; inflating with a null
            // parent means the root's layout parameters from XML are not applied here.
            return (ViewGroup)inflater.inflate(R.layout.common_float_box, null);
        }

        @Override
        protected ItemViewHolder createHolder(
                @NonNull final Class type,
                @NonNull DayNativeEditorAdapterV2 listController, @NonNull ViewGroup container,
                @NonNull ViewGroup.LayoutParams params) {
            // Matches by class identity against the classes used in buildItems; any class not
            // listed here yields null.
            if (EditorTimeRangeItem.class == type) {
                return new EditorTimeRangeItem(this, container);
            } else if (EditorTimeItem.class == type) {
                return new EditorTimeItem(this, container);
            } else if (EditorIconItem.class == type) {
                return new EditorIconItem(this, container);
            } else if (EditorTagItem.class == type) {
                return new EditorTagItem(this, container);
            } else if (EditorSelectableItem.class == type) {
                return new EditorSelectableItem(this, container);
            } else if (EditorNoteItem.class == type) {
                return new EditorNoteItem(this, container);
            } else {
                return null;
            }
        }
    }

    /**
     * Common page sub view page time range item view for edit page.
     */
    private static class EditorTimeRangeItem
            extends ItemViewHolder<BookPage, EditorItemFactory> {

        private final TextView beginTimeView;
        private final TextView endTimeView;

        EditorTimeRangeItem(@NonNull EditorItemFactory factory, @NonNull ViewGroup container) {
            super(factory, container, R.layout.day_editor_time);

            beginTimeView = (TextView)itemView.findViewById(R.id.day_editor_BeginTime_value);
            // Tapping the begin time asks the host page to pick a new begin date; when
            // factory.getHostOwner() returns null the tap does nothing.
            beginTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final DayNativeEditorPageV2 page = (DayNativeEditorPageV2)factory.getHostOwner();
                    if (page == null) {
                        return;
                    }
                    page.pickBeginDate();
                }
            });

            endTimeView = (TextView)itemView.findViewById(R.id.day_editor_EndTime_value);
            // The end time works the same way but calls pickEndDate.
            endTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final DayNativeEditorPageV2 page = (DayNativeEditorPageV2)factory.getHostOwner();
                    if (page == null) {
                        return;
                    }
                    page.pickEndDate();
                }
            });
        }

        @Override
        protected boolean bindItemWithController(@NonNull BookPage item,
                @NonNull LayoutInflater inflater, @NonNull ModelHost owner,
                @NonNull ModelView controller) {
            // Both times are formatted with the flag pair (true, true), which differs from the
            // viewer, where false is passed as the second flag.
            beginTimeView.setText(
                    IsoTimeFormats.formatByFlags(item.getBeginTime(), true, true));
            endTimeView
                    .setText(IsoTimeFormats.formatByFlags(item.getEndTime(), true, true));

            return false;
        }
    }

    /**
     * Common page sub view time item view for edit page.
     */
    private static class EditorTimeItem extends ItemViewHolder<String, EditorItemFactory> {

        /**
         * Reuses the time layout but binds nothing, so the row shows the layout as inflated.
         */
        EditorTimeItem(@NonNull EditorItemFactory factory, @NonNull ViewGroup container) {
            super(factory, container, R.layout.day_editor_time);
        }

        @Override
        protected boolean bindItemWithController(@NonNull String item,
                @NonNull LayoutInflater inflater, @NonNull ModelHost owner,
                @NonNull ModelView controller) {
            return false;
        }
    }

    /**
     * Common page sub view selectable item view for edit page.
     */
    private static class EditorSelectableItem
            extends PhotoViewHolder<EditorItemFactory> {

        EditorSelectableItem(@NonNull EditorItemFactory factory,
                @NonNull ViewGroup container) {
            super(factory, container);
        }

        /**
         * Grid mode is on here, while the viewer's photo rows turn it off.
         */
        @Override
        protected boolean isGridMode() {
            return true;
        }
    }

    /**
     * Common page sub view tag switch item view for edit page.
     */
    private static class EditorTagItem
            extends TagViewHolder<com.melvario.yomemory.common.book.BookPage, EditorItemFactory> {

        EditorTagItem(@NonNull EditorItemFactory factory,
                @NonNull ViewGroup container) {
            super(factory, container);
        }

        /**
         * On each bind the embedded tag list's model is put in VIEW pick mode with the ICON
         * display style; getContent() must be a TagListFragment whose model is a TagListModel, or
         * the casts throw.
         */
        @Override
        protected void onBindItem(TaggedData<com.melvario.yomemory.common.book.BookPage> item) {
            ((TagListModel) ((TagListFragment) getContent()).getModelDirect())
                    .setPickMode(PickMode.VIEW);
            ((TagListModel) ((TagListFragment) getContent()).getModelDirect())
                    .setDisplayStyle(TagListModel.DisplayStyle.ICON);
        }
    }

    /**
     * Common page sub view note item view for edit page.
     */
    private static class EditorNoteItem
            extends BookViewHolder<EditorItemFactory> {

        EditorNoteItem(@NonNull EditorItemFactory factory,
                @NonNull ViewGroup container) {
            super(factory, container);
        }

        /**
         * Each bind switches the note's ImageTangramModel into edit mode; the viewer's note rows
         * set it to false.
         */
        @Override
        protected void onBindItem(FileBookItem item) {
            ((ImageTangramModel) getContent().getModelDirect())
                    .setEditMode(true);
        }
    }

    /**
     * Common page sub view icon choose edit view.
     */
    private static class EditorIconItem
            extends ItemViewHolder<com.melvario.yomemory.v2.book.BookPage, EditorItemFactory> {

        private ImageView iconView;
        private View removeButton;

        EditorIconItem(@NonNull final EditorItemFactory factory, @NonNull ViewGroup container) {
            super(factory, container, R.layout.day_editor_icon);

            final View v = this.itemView;
            iconView = (ImageView)v.findViewById(R.id.day_editor_icon);
            removeButton = v.findViewById(R.id.day_editor_icon_remove);
            removeButton.setClickable(true);
            // Removing the icon is delegated to the host page; nothing happens when there is no
            // host.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final DayNativeEditorPageV2 controller = (DayNativeEditorPageV2)factory.getHostOwner();
                    if (controller == null) {
                        return;
                    }
                    controller.removeIcon();
                }
            });
            // Tapping the icon box starts icon picking for the currently bound page; it is skipped
            // when no item is bound yet or when there is no host page.
            v.findViewById(R.id.day_editor_icon_box).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final BookPage item = getCurrentItem();
                    if (item == null) {
                        return;
                    }
                    final DayNativeEditorPageV2 controller = (DayNativeEditorPageV2)factory.getHostOwner();
                    if (controller == null) {
                        return;
                    }
                    controller.pickIcon(item);
                }
            });
        }

        /**
         * The controller argument is used as the editor page to reach the book, so a different
         * controller type would fail this cast.
         */
        @Override
        protected boolean bindItemWithController(@NonNull BookPage item,
                @NonNull LayoutInflater inflater, @NonNull ModelHost owner,
                @NonNull ModelView controller) {
            final DayNativeEditorPageV2 page = (DayNativeEditorPageV2)controller;

            // The broken-image icon is set first. A page with no icon, or with an icon id whose
            // file is not found, then shows it instead of a previous row's image on a recycled
            // holder.
            iconView.setImageResource(ThumbnailUtil.brokenImageIcon);
            // ZERO_ID marks a page with no icon, so no file lookup is made.
            if (TimedKey.ZERO_ID.longValue() != item.getIcon()) {
                final BookAccessor book = page.getBook();
                final FileTableManager fileManager = book.getBookConfig().getTable(
                        FileTableManager.class);
                // The icon id is looked up in the book's file table; a null result leaves the
                // broken-image icon in place.
                final FileBookItem file = fileManager.findById(item.getIcon());
                if (file != null) {
                    final DrawableDescriptor d = ThumbnailUtil.getItemIcon(
                            book.getBookConfig(), file);
                    // The thumbnail descriptor for the file is bound to the view, with app_missing
                    // passed as the extra drawable resource.
                    MediaBinder.setImage(iconView, d, R.drawable.app_missing);
                }
            }

            return false;
        }
    }
}
