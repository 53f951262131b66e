/*
 * Lays tags out in a recycler grid where each folder node fills a whole row and each tag node
 * takes one cell. The constructor filters the input list, derives the column count and installs a
 * GridLayoutManager with SpanLookup, so the adapter must be built with its RecyclerView at hand.
 * getItemViewType splits items between FolderViewHolder and TagViewHolder. Both holders read the
 * adapter's selected tag, icon map and count map at bind time, so changes made through the setters
 * show only after the affected rows are rebound.
 */
package com.melvario.yomemory.common.book.ui.tag.node;

import android.graphics.Color;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melvario.yomemory.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.melvario.model.DrawableDescriptor;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.MediaBinder;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.CollectionUtils;

public class TagGridAdapter<V extends ModelHost>
        extends ItemAdapter<TagTypeShowNode, V, TagGridAdapter.BaseViewHolder> {
    /**
     * Gives a folder the full span count and every other node one cell, so each folder acts as a
     * heading across the grid.
     */
    private static class SpanLookup extends GridLayoutManager.SpanSizeLookup {
        final TagGridAdapter adapter;

        SpanLookup(@NonNull TagGridAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getSpanSize(int i) {
            // folders take the whole row
            return TagTypeShowNode.Dir.class.isInstance(adapter.getTag(i)) ? adapter.spanCount : 1;
        }
    }

    /**
     * Shared holder type so createItemViewHolder can return either kind of row.
     */
    static abstract class BaseViewHolder
            extends ItemAdapter.ItemViewHolder<TagTypeShowNode, TagGridAdapter> {
        public BaseViewHolder(@NonNull TagGridAdapter owner, @NonNull ViewGroup container,
                              @LayoutRes int layoutId) {
            super(owner, container, layoutId);
        }
    }

    /**
     * Binds a folder heading: its title and a radio that only mirrors whether this folder is the
     * selected tag.
     */
    static class FolderViewHolder extends BaseViewHolder {
        private final TextView titleView = (TextView) itemView.findViewById(R.id.tag_pick_folder_title);
        private final RadioButton allCheck = (RadioButton) itemView.findViewById(R.id.tag_pick_folder_all);

        public FolderViewHolder(@NonNull TagGridAdapter owner, @NonNull ViewGroup container) {
            super(owner, container, R.layout.tag_pick_folder_item);
        }

        /**
         * Returns true early when the owning adapter is gone, and false after a full bind.
         */
        @Override
        protected boolean bindItemWithController(@NonNull TagTypeShowNode item,
                                                 @NonNull LayoutInflater inflater,
                                                 @NonNull ModelHost modelHost,
                                                 @NonNull ModelView modelView) {
            TagGridAdapter<?> adapter = (TagGridAdapter<?>) getOwner();
            if (adapter == null) {
                return true;
            }
            titleView.setText(item.getTitle());
            // The listener is cleared before setChecked so that a recycled view cannot fire a
            // handler left over from an earlier binding.
            allCheck.setOnCheckedChangeListener(null);
            allCheck.setClickable(false);
            // When the adapter hides the all-tag choice, the radio is removed from the layout
            // rather than just unchecked.
            if (adapter.hideAllTag) {
                allCheck.setVisibility(View.GONE);
            } else {
                allCheck.setVisibility(View.VISIBLE);
                allCheck.setChecked(item.equals(adapter.selectedTag));
            }
            return false;
        }
    }

    /**
     * Binds one tag cell: the selection background, an optional name, either a single icon or a
     * flipper of icons, and a capped count badge.
     */
    static class TagViewHolder extends BaseViewHolder {
        private final boolean showName;
        private final View root;
        private final View numberBox;
        private final TextView numberView;
        private final TextView nameView;
        private final ImageView icon;
        private final ViewFlipper iconFlipper;

        /**
         * showName comes from the adapter's singleRow flag; the count badge starts hidden until a
         * bind finds a count map.
         */
        public TagViewHolder(@NonNull TagGridAdapter owner, @NonNull ViewGroup container, boolean showName) {
            super(owner, container, R.layout.tag_item_marker_flipper);
            this.showName = showName;
            root = itemView;
            icon = (ImageView) itemView.findViewById(R.id.tag_icon_view);
            iconFlipper = (ViewFlipper) findView(itemView, R.id.tag_icon_flipper);
            nameView = (TextView) findView(itemView, R.id.tag_name_view);
            numberBox = findView(itemView, R.id.tag_number_box);
            numberView = (TextView) findView(itemView, R.id.tag_number_view);
            numberBox.setVisibility(View.GONE);
        }

        @Override
        protected boolean bindItemWithController(@NonNull TagTypeShowNode item,
                                                 @NonNull LayoutInflater inflater,
                                                 @NonNull ModelHost modelHost,
                                                 @NonNull ModelView modelView) {
            // Without an activity nothing is bound, and the row keeps whatever it showed before.
            if (modelView.provideActivity() == null) {
                return true;
            }

            TagGridAdapter<?> adapter = (TagGridAdapter<?>) getOwner();
            if (adapter == null) {
                return true;
            }
            // Only Node items carry a source whose type keys the icon map, so any other item
            // leaves the cell unbound.
            if (!TagTypeShowNode.Node.class.isInstance(item)) {
                return true;
            }
            TagTypeShowNode.Node node = (TagTypeShowNode.Node) item;
            // Selection is matched with equals, so an equal node that is not the same instance
            // still highlights the cell.
            if (item.equals(adapter.selectedTag)) {
                root.setBackgroundResource(R.drawable.bg_rect_shadow_selected);
            } else {
                root.setBackgroundColor(Color.TRANSPARENT);
            }
            nameView.setText(item.getTitle());
            nameView.setVisibility(showName ? View.VISIBLE : View.GONE);
            String type = node.getSource().getType();

            // Flipper children are removed on every bind because the holder is recycled; without
            // this, icons from earlier items would pile up.
            iconFlipper.removeAllViews();
            List<DrawableDescriptor> icons = adapter.tagIcons.get(type);
            // With no icons for the type, the single image view shows the empty placeholder and
            // the flipper is hidden.
            if (CollectionUtils.isEmpty(icons)) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.app_empty);
                iconFlipper.setVisibility(View.GONE);
            } else {
                itemView.getContext();
                // One icon goes straight into the image view; two or more each get a freshly
                // inflated image view in the flipper. app_missing is passed as the fallback
                // drawable in both cases.
                if (1 == icons.size()) {
                    icon.setVisibility(View.VISIBLE);
                    iconFlipper.setVisibility(View.GONE);
                    MediaBinder.setImage(icon, icons.get(0), R.drawable.app_missing);
                } else {
                    icon.setVisibility(View.GONE);
                    iconFlipper.setVisibility(View.VISIBLE);
                    for (DrawableDescriptor descriptor : icons) {
                    ImageView flip = (ImageView) inflater.inflate(R.layout.common_jump_icon_view, null);
                    MediaBinder.setImage(flip, descriptor, R.drawable.app_missing);
                    iconFlipper.addView(flip);
                    }
                }
            }
            // A null count map hides the badge. Otherwise every tag shows a badge, even when the
            // map has no entry for it.
            if (adapter.tagCounts == null) {
                numberBox.setVisibility(View.GONE);
            } else {
                Integer number = adapter.tagCounts.get(node);
                numberBox.setVisibility(View.VISIBLE);
                // A missing entry reads 0 and counts of 100 or more are capped: 57 shows as 57,
                // while 100 or 250 show as 99+.
                if (number == null) {
                    numberView.setText("0");
                } else if (number >= 100) {
                    numberView.setText("99+");
                } else {
                    numberView.setText(String.valueOf(number));
                }
            }
            return false;
        }
    }

    /**
     * View type codes produced by getItemViewType and read by createItemViewHolder.
     */
    private static final int TYPE_FOLDER = 1;
    private static final int TYPE_TAG = 2;
    /**
     * Column count, set once in the constructor; it is also the span a folder row takes.
     */
    private final int spanCount;
    /**
     * Both shown constructors leave this false, so tag cells hide their names.
     */
    private final boolean singleRow;
    /**
     * Icon descriptors keyed by the type string of each node's source.
     */
    private final Map<String, List<DrawableDescriptor>> tagIcons;
    private final boolean hideAllTag;
    /**
     * The adapter's own copy of the input, minus nodes with an empty path; grid positions index
     * into this list.
     */
    private final List<TagTypeShowNode> tags = new ArrayList<>();
    @Nullable
    private TagTypeShowNode selectedTag;
    @Nullable
    private Map<TagTypeShowNode, Integer> tagCounts;

    public TagGridAdapter(@NonNull V owner,
                          @NonNull RecyclerView recyclerView,
                          @NonNull List<TagTypeShowNode> tags,
                          @NonNull Map<String, List<DrawableDescriptor>> tagIcons,
                          @Nullable Map<TagTypeShowNode, Integer> tagCounts,
                          @Nullable TagTypeShowNode selected,
                          @NonNull ItemAdapter.ClickListener<TagTypeShowNode, V> provider,
                          boolean hideAllTag) {
        super(owner, provider);
        this.selectedTag = selected;
        this.tagIcons = tagIcons;
        this.tagCounts = tagCounts;
        this.hideAllTag = hideAllTag;
        // c counts tags since the last folder and sc keeps the widest group seen, starting at 3. A
        // group is measured only when the next folder arrives. Example: folder, 5 tags, folder, 2
        // tags: the second folder sets sc = max(3, 5) = 5, and the trailing 2 are never compared.
        int c = 0;
        int sc = 3;
        for (TagTypeShowNode tag : tags) {
            if (CollectionUtils.isEmpty(tag.getPath())) {  // skip nodes without a path
                continue;
            }
            this.tags.add(tag);
            if (TagTypeShowNode.Dir.class.isInstance(tag)) {
                sc = Math.max(sc, c);
                c = 0;
                continue;
            }
            ++c;
        }
        // Clamps the column count to at most 4, so spanCount is 3 or 4; in the example above, sc 5
        // becomes 4.
        spanCount = (sc <= 4) ? sc : 4;
        GridLayoutManager glm = new GridLayoutManager(recyclerView.getContext(), spanCount);
        // SpanLookup reads spanCount and tags back from this adapter, so both are filled before
        // the manager is attached.
        glm.setSpanSizeLookup(new SpanLookup(this));
        recyclerView.setLayoutManager(glm);
        singleRow = false;
    }

    /**
     * Same as the full constructor, with the all-tag radio shown.
     */
    public TagGridAdapter(@NonNull V owner,
                          @NonNull RecyclerView recyclerView,
                          @NonNull List<TagTypeShowNode> tags,
                          @NonNull Map<String, List<DrawableDescriptor>> tagIcons,
                          @Nullable Map<TagTypeShowNode, Integer> tagCounts,
                          @Nullable TagTypeShowNode selected,
                          @NonNull ItemAdapter.ClickListener<TagTypeShowNode, V> provider) {
        this(owner, recyclerView, tags, tagIcons, tagCounts, selected, provider, false);
    }

    /**
     * singleRow is passed as the showName flag of tag cells.
     */
    @Override
    public BaseViewHolder createItemViewHolder(final ViewGroup viewGroup, int viewType,
                                        @NonNull V owner, @NonNull LayoutInflater li) {
        if (TYPE_TAG == viewType) {
            return new TagViewHolder(this, viewGroup, singleRow);
        }
        return new FolderViewHolder(this, viewGroup);
    }

    /**
     * Folders get TYPE_FOLDER and every other node TYPE_TAG, matching the span rule in SpanLookup.
     */
    @Override
    public int getItemViewType(int position) {
        return TagTypeShowNode.Dir.class.isInstance(getTag(position)) ? TYPE_FOLDER : TYPE_TAG;
    }

    /**
     * Positions index the filtered list, so they differ from the caller's indexes whenever
     * path-less nodes were dropped.
     */
    public TagTypeShowNode getTag(int i) {
        return tags.get(i);
    }

    @Override
    public Object getItem(int i) {
        return getTag(i);
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    /**
     * Position of the node in the grid, or -1 when the grid does not hold it.
     */
    public int positionOf(@NonNull TagTypeShowNode tag) {
        return tags.indexOf(tag);
    }

    @Nullable
    public TagTypeShowNode getSelectedTag() {
        return selectedTag;
    }

    /**
     * Returns the previous selection. No rows are refreshed here, so the caller must notify both
     * the old and the new positions.
     */
    public TagTypeShowNode setSelectedTag(@Nullable TagTypeShowNode selectedTag) {
        TagTypeShowNode origin = this.selectedTag;
        this.selectedTag = selectedTag;
        return origin;
    }

    /**
     * Stores the map by reference without refreshing; null hides every badge on the next bind.
     */
    public void setTagCounts(@Nullable Map<TagTypeShowNode, Integer> tagCounts) {
        this.tagCounts = tagCounts;
    }
}
