/*
 * Renders a TagListModel as a RecyclerView of tags with a title, an add button and a hint shown
 * when there are no tags. createView inflates the layout, places it into a container of the
 * controller's layout when one is set, and stores the child views. onModelEvent then reapplies the
 * layout manager, button visibility, title and adapter from the model on each change. A private
 * adapter creates icon holders or list holders according to the display style, and the holders
 * route clicks to TagListFragment methods that post bus events. The view and bind steps first
 * check that the owning fragment and its activity still exist, and do nothing otherwise.
 */
package com.melvario.yomemory.common.book.ui.tag;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.map.layer.marker.LayerItemHolder;
import com.melvario.yomemory.common.marker.CachedRenderer;
import com.melvario.yomemory.common.ui.FullyGridLayoutManager;
import com.melvario.yomemory.common.ui.FullyLinearLayoutManager;
import com.melvario.yomemory.common.ui.decoration.OrientedDividerDecoration;
import com.melvario.yomemory.common.ui.pick.PickMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.melvario.model.AttributeDefinition;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.ValueType;
import org.melvario.model.YoClass;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.mvc.ViewComponent;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class TagListPresenter<T extends MutableObjectHolder>
        extends ViewComponent<TagListModel<T>> {

    /**
     * Assigned in createView; onModelEvent treats a null listView as a sign that no view exists
     * yet.
     */
    private RecyclerView listView;
    private TextView titleView;
    private View addButton;
    private View noDataHint;

    /**
     * Constructed by TagListFragment.createMvcView; every later step casts getOwner back to that
     * fragment.
     */
    TagListPresenter(@NonNull final TagListFragment<T> ctrl) {
        super(ctrl);
    }

    @Override
    public ViewGroup createView(@NonNull final LayoutInflater inflater, final ViewGroup container) {
        final TagListFragment<T> ctrl = (TagListFragment<T>) getOwner();
        if (ctrl == null) {
            return null;
        }
        final Activity host = ctrl.getActivity();
        if (host == null) {
            return null;
        }
        ViewGroup inheritContainer = null;
        // -1: the view is not placed into a container of the controller's layout
        if (-1 != ctrl.getLayoutId()) {
            // The lookup searches the given container for the controller's layout id; if nothing
            // is found, an error is logged and no view is created.
            inheritContainer = (ViewGroup) container.findViewById(ctrl.getLayoutId());
            if (inheritContainer == null) {
                LogUtil.error("TagListTangramView", "cannot find view container", null);
                return null;
            }
        }
        // Inflated without a parent, so when a container is used its size comes from the
        // MATCH_PARENT params passed to addView below.
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.tag_list_tangram, null);
        this.listView = (RecyclerView) view.findViewById(R.id.tag_list_tangram_list);
        this.listView
                .addItemDecoration(new OrientedDividerDecoration(host, 1));
        this.titleView = (TextView) view.findViewById(R.id.tag_list_tangram_title);
        this.addButton = view.findViewById(R.id.tag_list_tangram_add);
        this.noDataHint = view.findViewById(R.id.tag_list_tangram_NoDataHint);

        if (inheritContainer != null) {
            // Existing children are removed first, so a recreated view replaces an earlier one
            // instead of stacking on it.
            inheritContainer.removeAllViews();
            inheritContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return view;
    }

    @Override
    public void onModelEvent(@NonNull final Model.BaseEvent ev) {
        // Model events that arrive before createView has run are dropped.
        if (null == this.listView) {
            return;
        }
        final TagListFragment<T> ctrl = (TagListFragment<T>) getOwner();
        if (ctrl == null) {
            return;
        }
        final Activity host = ctrl.getActivity();
        if (host == null) {
            return;
        }
        final TagListModel<T> m = getModel();
        // The layout manager is rebuilt on every event so that a display-style change takes
        // effect. ICON gets a FullyGridLayoutManager created with 5, and any other style gets a
        // linear one.
        if (TagListModel.DisplayStyle.ICON == m.getDisplayStyle()) {
            this.listView.setLayoutManager(new FullyGridLayoutManager(host, 5));
        } else {
            this.listView.setLayoutManager(new FullyLinearLayoutManager(host));
        }

        // In VIEW mode the add button is INVISIBLE and keeps its layout space; in every other mode
        // it is shown.
        if (PickMode.VIEW == m.getPickMode()) {
            this.addButton.setVisibility(View.INVISIBLE);
        } else {
            this.addButton.setVisibility(View.VISIBLE);
            // The listener reads the pick mode at click time, not when it is attached, so later
            // mode changes are honored; the fragment maps that mode to a bus event.
            this.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final TagListFragment<T> ctrl = (TagListFragment<T>) getOwner();
                    if (ctrl == null) {
                        return;
                    }
                    ctrl.postPickMode(m.getPickMode());
                }
            });
        }
        final TaggedData<T> entity = m.getEntity();
        // A null or empty title falls back to the generic tag string resource.
        if (!ObjectUtils.isEmpty(m.getTitle())) {
            this.titleView.setText(m.getTitle());
        } else {
            this.titleView.setText(R.string.ObjectType_tag);
        }

        final List<DynamicObject> list;
        // With no entity yet, an empty list is used, so the no-data hint is shown.
        if (entity == null) {
            list = new ArrayList<>();
        } else {
            list = entity.getTags();
        }
        // For example, an entity with zero tags hides the list and shows the hint; the previous
        // adapter stays attached but is not visible.
        if (list.isEmpty()) {
            this.noDataHint.setVisibility(View.VISIBLE);
            this.listView.setVisibility(View.GONE);
        } else {
            this.noDataHint.setVisibility(View.GONE);
            this.listView.setVisibility(View.VISIBLE);
            // A fresh adapter is built on each event, so holders are recreated with the current
            // display style and pick mode.
            final TagAdapter<T> adapter = new TagAdapter<>(this, list);
            this.listView.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroyView() {
    }

    /**
     * Serves DynamicObject tags from the list it is given; it keeps that list reference rather
     * than copying it.
     */
    private static class TagAdapter<T extends MutableObjectHolder> extends
            ItemAdapter<DynamicObject, TagListPresenter<T>, TagListPresenter.TagItemHolder<T>> {

        private final List<DynamicObject> items;

        @Override
        public Object getItem(final int position) {
            return getTagAt(position);
        }

        private TagAdapter(@NonNull final TagListPresenter<T> ctrl,
                final List<DynamicObject> tags) {
            super(ctrl);
            this.items = tags;
        }

        @Override
        public TagItemHolder<T> createItemViewHolder(final ViewGroup parentView,
                final int viewType, @NonNull final TagListPresenter<T> p,
                @NonNull final LayoutInflater inflater) {
            final TagListModel<T> m = p.getModel();
            // The holder type is fixed by the display style when the holder is created; icon
            // holders and list holders inflate different item layouts.
            if (TagListModel.DisplayStyle.ICON == m.getDisplayStyle()) {
                return new IconTagHolder<>(this, parentView);
            } else {
                return new ListTagHolder<>(this, parentView);
            }
        }

        public DynamicObject getTagAt(final int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Common base that hands each bound item to bindTag with the presenter as host;
     * bindItemWithController is final, so subclasses implement only bindTag.
     */
    private static abstract class TagItemHolder<T extends MutableObjectHolder>
            extends ItemAdapter.ItemViewHolder<DynamicObject, TagAdapter<T>> {

        public TagItemHolder(@NonNull final TagAdapter<T> adapter, @NonNull final ViewGroup itemView,
                final int itemLayout) {
            super(adapter, itemView, itemLayout);
        }

        @Override
        protected final boolean bindItemWithController(@NonNull final DynamicObject dynamicObject,
                @NonNull final LayoutInflater inflater, @NonNull final ModelHost host,
                @NonNull final ModelView view) {
            // The host passed in is cast to TagListPresenter.
            bindTag(dynamicObject, (TagListPresenter<T>) host, inflater);
            return false;
        }

        abstract void bindTag(@NonNull DynamicObject dynamicObject,
                @NonNull TagListPresenter<T> m, @NonNull final LayoutInflater inflater);
    }

    /**
     * Icon cell that shows the tag's rendered marker and, outside VIEW mode, a remove box; both
     * clickable boxes share one listener.
     */
    private static class IconTagHolder<T extends MutableObjectHolder> extends TagItemHolder<T> {

        private final View removeBox;
        private final View iconBox;
        private final SimpleDraweeView iconView;
        /**
         * One listener instance serves both boxes and tells them apart by view id in onClick.
         */
        private final IconTagHolder<T>.IconClickListener iconClickListener
                = new IconClickListener();

        IconTagHolder(@NonNull final TagAdapter<T> adapter, @NonNull final ViewGroup parentView) {
            super(adapter, parentView, R.layout.tag_list_tangram_iconitem);
            this.removeBox = itemView.findViewById(R.id.tag_list_tangram_iconitem_remove_box);
            this.iconBox = itemView.findViewById(R.id.tag_list_tangram_iconitem_icon_box);
            this.iconView = (SimpleDraweeView) itemView.findViewById(R.id.tag_list_tangram_iconitem_icon);
        }

        @Override
        void bindTag(@NonNull final DynamicObject tag, @NonNull final TagListPresenter<T> p,
                @NonNull final LayoutInflater inflater) {
            final TagListFragment<T> ctrl = (TagListFragment<T>) p.getOwner();
            if (ctrl == null) {
                return;
            }
            final Activity host = ctrl.getActivity();
            if (host == null) {
                return;
            }
            final BookAccessor book;
            // A BookException means the book cannot be opened; the cell then keeps whatever it
            // showed from an earlier bind.
            try {
                book = ctrl.getBook();
            } catch (BookException ignore) {
                return;
            }
            // Attached before the renderer lookup, so the icon box stays clickable even when no
            // icon is found.
            iconBox.setOnClickListener(iconClickListener);
            // icon image
            final LayerItemHolder renderer = book.getRatingConfig().getStore()
                    .findLayerItem(tag.getObject().getEntity());
            // The layer item for the tag's entity in the book's rating config decides how the icon
            // is drawn. Without one, the icon view becomes INVISIBLE and the remove box is left
            // unchanged.
            if (renderer != null) {
                final DrawableDescriptor drawable = new CachedRenderer<>(
                        renderer.getLayerSource(), renderer.getView())
                        .buildMarker(host, book, tag, null, null);
                iconView.setVisibility(View.VISIBLE);
                // A file descriptor is loaded from its path as a file URI; any other descriptor is
                // decoded to a bitmap, with app_missing as the fallback image.
                if (DrawableDescriptor.FileDescriptor.class.isInstance(drawable)) {
                    iconView
                            .setImageURI(Uri.fromFile(new File(((DrawableDescriptor.FileDescriptor) drawable).getPath())));
                } else {
                    iconView.setImageBitmap(
                            DrawableFactory.loadBitmap(host, drawable, R.drawable.app_missing));
                }
                if (PickMode.VIEW == p.getModel().getPickMode()) {
                    this.removeBox.setVisibility(View.GONE);
                } else {
                    this.removeBox.setVisibility(View.VISIBLE);
                    this.removeBox.setOnClickListener(iconClickListener);
                }
            } else {
                this.iconView.setVisibility(View.INVISIBLE);
            }
        }

        private class IconClickListener implements View.OnClickListener {

            @Override
            public void onClick(final View v) {
                // The bound item is read at click time, so a recycled holder acts on the tag it
                // currently shows.
                final TagListFragment<T> ctrl = (TagListFragment<T>) getController();
                if (ctrl == null) {
                    return;
                }
                final DynamicObject tagView = getCurrentItem();
                if (tagView == null) {
                    return;
                }
                switch (v.getId()) {
                    // The remove box posts TagSingle for this tag through postTagSelected.
                    case R.id.tag_list_tangram_iconitem_remove_box:
                        ctrl.postTagSelected(tagView);
                        break;
                    case R.id.tag_list_tangram_iconitem_icon_box:
                        final TagListModel<T> m = (TagListModel<T>) ctrl.getModel();
                        // In VIEW mode the tag opens through BookNavigator. In other modes a
                        // TagOpen event is posted, which TagEditHandler turns into an editor
                        // launch.
                        if (PickMode.VIEW == m.getPickMode()) {
                            ctrl.openTagEditor(tagView);
                        } else {
                            ctrl.postTagEditRequest(tagView);
                        }
                        break;
                }
            }
        }
    }

    /**
     * List row that shows the tag entity's name and one sub-row per attribute definition with its
     * formatted value, plus remove and edit buttons outside VIEW mode.
     */
    private static class ListTagHolder<T extends MutableObjectHolder> extends TagItemHolder<T> {

        private TextView nameView;
        private LinearLayout valueContainer;
        private View removeButton;

        ListTagHolder(@NonNull final TagAdapter<T> adapter, @NonNull final ViewGroup parentView) {
            super(adapter, parentView, R.layout.tag_list_tangram_listitem);
            this.nameView = (TextView) itemView.findViewById(R.id.tag_list_tangram_listitem_name);
            this.valueContainer = (LinearLayout) itemView.findViewById(R.id.tag_list_tangram_listitem_ValueTagList);
            this.removeButton = itemView.findViewById(R.id.tag_list_tangram_listitem_remove);
        }

        @Override
        void bindTag(@NonNull final DynamicObject tag, @NonNull final TagListPresenter<T> p,
                @NonNull final LayoutInflater inflater) {
            final TagListFragment<T> ctrl = (TagListFragment<T>) p.getOwner();
            if (ctrl == null) {
                return;
            }
            final Activity host = ctrl.getActivity();
            if (host == null) {
                return;
            }
            final BookContext bookContext;
            try {
                // The book config supplies the object cache used below to resolve reference and
                // enum values.
                bookContext = ctrl.getBook().getBookConfig();
            } catch (BookException ignore) {
                return;
            }
            // Every attribute sub-row is added with this fixed pixel height.
            final int itemHeightPixel = host.getResources()
                    .getDimensionPixelSize(R.dimen.common_ListItem_ButtonHeight);
            if (PickMode.VIEW != p.getModel().getPickMode()) {
                this.removeButton.setVisibility(View.VISIBLE);
                this.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final TagListFragment<T> ctrl = (TagListFragment<T>) p.getOwner();
                        if (ctrl == null) {
                            return;
                        }
                        final DynamicObject tagView = getCurrentItem();
                        if (tagView == null) {
                            return;
                        }
                        ctrl.postTagSelected(tagView);
                    }
                });
            } else {
                // INVISIBLE rather than GONE, so the button keeps its space in every mode.
                this.removeButton.setVisibility(View.INVISIBLE);
            }

            this.nameView.setText(DrawableFactory.resolve(tag.getObject().getEntity().getNameDesc()));

            final List<AttributeDefinition> attrs = tag.getObject().getEntity().getAttributes();
            if (attrs.isEmpty()) {
                this.valueContainer.setVisibility(View.GONE);
                // Old attribute rows are removed on every bind because a holder can be rebound to
                // a different tag.
                this.valueContainer.removeAllViews();
            } else {
                this.valueContainer.setVisibility(View.VISIBLE);
                this.valueContainer.removeAllViews();
                for (final AttributeDefinition attr : attrs) {
                    // A new sub-row is inflated for each attribute, so when the tag has no value
                    // for an attribute, the value text stays at its layout default.
                    final View temp = inflater.inflate(R.layout.tag_list_tangram_attr_item, null);
                    this.valueContainer.addView(temp, ViewGroup.LayoutParams.MATCH_PARENT, itemHeightPixel);
                    final TextView attrKeyView = (TextView) temp.findViewById(R.id.tag_list_tangram_attr_name);
                    final TextView attrValueView = (TextView) temp.findViewById(R.id.tag_list_tangram_attr_value);
                    final View editView = temp.findViewById(R.id.tag_list_tangram_attr_edit);

                    attrKeyView.setText(attr.getName());
                    final String attrValue = tag.getAttribute(attr);
                    if (attrValue != null) {
                        // Plain types show the raw string; ARRAY and DICT go through
                        // TagUtils.formatAttributeValue; REFERENCE and ENUM values are descriptor
                        // URLs that are resolved below.
                        if (ValueType.REFERENCE != attr.getValueType()
                                && ValueType.ENUM != attr.getValueType()
                                && ValueType.ARRAY != attr.getValueType()
                                && ValueType.DICT != attr.getValueType()) {
                            attrValueView.setText(attrValue);
                        } else if (ValueType.ARRAY == attr.getValueType()) {
                            attrValueView.setText(
                                    TagUtils.formatAttributeValue(itemView.getContext(), attr, attrValue));
                        } else if (ValueType.DICT == attr.getValueType()) {
                            attrValueView.setText(
                                    TagUtils.formatAttributeValue(itemView.getContext(), attr, attrValue));
                        } else {
                            // A URL that does not parse shows empty text; a descriptor that parses
                            // but whose object is not found in the cache shows the local-error
                            // string.
                            final BookItemDescriptor desc = BookItemDescriptor.BookItemDescriptorFactory
                                    .parseDescriptorUrl(attrValue);
                            if (desc == null) {
                                attrValueView.setText("");
                            } else {
                                //resolve reference value
                                final DynamicObject dct = bookContext.getCache()
                                        .loadObjectByColumn(desc.getType(), desc.getSequence(), desc.getId());
                                if (dct == null) {
                                    attrValueView.setText(R.string.tip_LocalError_desc);
                                } else {
                                    final CharSequence value;
                                    // ENUM objects are shown through TagUtils.toText and REFERENCE
                                    // objects through their display name.
                                    if (ValueType.ENUM == attr.getValueType()) {
                                        value = TagUtils.toText(dct);
                                    } else {
                                        value = TagUtils.getDisplayName(itemView.getContext(), dct);
                                    }
                                    attrValueView.setText(value);
                                }
                            }
                        }
                    }
                    if (PickMode.VIEW != p.getModel().getPickMode()) {
                        editView.setVisibility(View.VISIBLE);
                        editView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                final TagListFragment<T> ctrl = (TagListFragment<T>) p.getOwner();
                                if (ctrl == null) {
                                    return;
                                }
                                // toStringSafe turns the attribute's current value into the string
                                // sent as the old value in TagAttributeAdd.
                                final String attrOldValue = ObjectUtils.toStringSafe(tag.getAttribute(attr));
                                final DynamicObject tagView = getCurrentItem();
                                if (tagView == null) {
                                    return;
                                }
                                // postTagAttrEdit posts TagAttributeAdd only when the fragment's
                                // model holds an entity.
                                ctrl.postTagAttrEdit(tagView, attr, attrOldValue);
                            }
                        });
                    } else {
                        editView.setVisibility(View.GONE);
                    }
                }
            }
       }
    }
}
