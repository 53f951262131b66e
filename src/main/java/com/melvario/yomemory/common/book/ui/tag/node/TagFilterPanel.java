/*
 * Builds the tag filter section of a pick panel. attach inflates a title indicator holding an
 * all-tags radio button and fills a RecyclerView grid with the pick state's tag nodes, icons,
 * per-node counts and current selection. Counts are summed over the selected books from the tag
 * filter's count table. Selecting a node, from the grid or the title box, updates the radio button
 * and the adapter highlight and passes the old and new selection to the merger. refresh recomputes
 * counts once attach has run and does nothing before that.
 */
package com.melvario.yomemory.common.book.ui.tag.node;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.book.ui.filter.BookSelection;
import com.melvario.yomemory.common.book.ui.filter.PickModel;
import com.melvario.yomemory.common.book.ui.filter.PickSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.DoubleKeyMap;
import org.melvario.mvc.FragmentView;
import org.melvario.ui.adapter.ItemAdapter;

public class TagFilterPanel<M extends PageBase & PickSource<?>> extends TagFilterBase<M> {
    /**
     * Set by attach; it stays null until then, which refresh and selectNode check for.
     */
    private TagGridAdapter<?> adapter;
    private RadioButton allButton;

    public TagFilterPanel(@NonNull final FragmentView<M> view,
                          @NonNull final MergerProvider merger) {
        super(view, merger);
    }

    @Override
    public boolean attach(@NonNull final Activity activity,
                          @NonNull final List<View> indicators,
                          @NonNull final List<View> panels,
                          @NonNull final View panel) {
        // The type bound on M makes the model a PickSource as well, which the cast below relies
        // on.
        final PageBase model = mvcController.getModel();
        final ViewGroup title = (ViewGroup)
                LayoutInflater.from(activity)
                        .inflate(R.layout.map_filter_tag_filter_title, null);
        // The title view is inflated with no parent and handed to the caller through the
        // indicators list.
        indicators.add(title);

        final View titleBox = mvcController.findView(title, R.id.map_layer_pick_tag_pick_title_box);
        allButton = (RadioButton)
                mvcController.findView(titleBox, R.id.map_layer_pick_all_tag);

        final PickSource<?> source = (PickSource<?>) model;
        // The all-tags button is shown only when hasNoBooks is true. It is checked when no tag is
        // selected, and tapping anywhere on the title box clears the selection.
        if (source.getPickState().hasNoBooks()) {
            // The listener is removed and clicks are disabled so the button's checked state is set
            // only by this code and selectNode.
            allButton.setOnCheckedChangeListener(null);
            allButton.setClickable(false);
            final TagTypeShowNode selectedTag =
                    source.getPickState().getTagFilter().getSelectedTag();
            allButton.setChecked(selectedTag == null);
            allButton.setVisibility(View.VISIBLE);
            titleBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    selectNode(null);
                }
            });
        } else {
            allButton.setVisibility(View.GONE);
        }

        final RecyclerView grid = (RecyclerView) panel;

        final TagPickModel filter = source.getPickState().getTagFilter();
        // The double cast turns the tag list into List<TagTypeShowNode> without a check, so its
        // elements are assumed to be nodes.
        @SuppressWarnings("unchecked")
        final List<TagTypeShowNode> nodes =
                (List<TagTypeShowNode>) (List) filter.getTags();

        adapter = new TagGridAdapter<>(mvcController, grid,
                nodes, filter.getTagIcons(), countByNode(), filter.getSelectedTag(),
                new ItemAdapter.ItemClickHandler<TagTypeShowNode, FragmentView<M>>(mvcController, grid) {
                    @Override
                    public void onItemClick(final int adapterPosition,
                                            final TagTypeShowNode object,
                                            @NonNull final FragmentView<M> host) {
                        selectNode(object);
                    }
                });
        grid.setAdapter(adapter);
        return true;
    }

    @SuppressWarnings("unchecked")
    private final Map<TagTypeShowNode, Integer> countByNode() {

        final PickSource<?> source = (PickSource<?>) mvcController.getModel();
        final PickModel state = source.getPickState();
        final BookSelection bookSelection = state.getSelection();
        final TagPickModel tagFilter = state.getTagFilter();
        final Map<TagTypeShowNode, Integer> map = new HashMap<>();

        final DoubleKeyMap<TagTypeShowNode, Long, Integer> countOfTagNode = tagFilter.getTagCounts();
        for (final Long bookId : bookSelection.getSelectedIds()) {
            final Map<TagTypeShowNode, Integer> tagCountMap = countOfTagNode.getBySecond(bookId);
            if (tagCountMap == null) {
                continue;
            }
            for (final Map.Entry<TagTypeShowNode, Integer> entry : tagCountMap.entrySet()) {
                final TagTypeShowNode node = entry.getKey();
                Integer value = map.get(node);
                if (value == null) {
                    value = 0;
                }
                final Integer v = entry.getValue();
                if (v != null) {
                    value += v;
                }
                map.put(node, value);
            }
        }
        return map;
    }

    public void refresh() {
        if (adapter == null) {
            return;
        }
        adapter.setTagCounts(countByNode());
        // Rebinds every item, since any node's count may have changed.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    @SuppressWarnings("UnusedReturnValue")
    public final TagTypeShowNode selectNode(@Nullable final TagTypeShowNode node) {
        if (allButton != null) {
            allButton.setChecked(node == null);
        }
        int before = -1;
        TagTypeShowNode selectedNode = null;
        if (adapter != null) {
            selectedNode = adapter.getSelectedTag();
            adapter.setSelectedTag(node);
            before = selectedNode == null ? -1 : adapter.positionOf(selectedNode);
            final int now = node == null ? -1 : adapter.positionOf(node);
            if (before >= 0) {
                adapter.notifyItemChanged(before);
            }
            if (now >= 0) {
                adapter.notifyItemChanged(now);
            }
        }
        merger.getMerger().mergeTags(selectedNode, node);
        return selectedNode;
    }
}
