/*
 * Pager adapter for a two-page tag picker, class tags on page 0 and abilities on page 1, each page
 * a RecyclerView grid backed by a TagGridAdapter. Each grid adapter is created the first time its
 * page is built and kept afterwards, and clicks on either grid go to the shared TagSelectListener.
 * A selection change repaints only the rows of the old and new tag, while a count update stores
 * the new counts in the data source and recomputes per-tag totals over the selected ids.
 */
package com.melvario.yomemory.common.book.ui.map;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.ui.filter.BookSelection;
import com.melvario.yomemory.common.book.ui.tag.node.TagGridAdapter;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagSelectListener;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.model.DoubleKeyMap;
import org.melvario.mvc.FragmentView;
import org.melvario.ui.adapter.ItemAdapter;

public class TagPickPagerAdapter<V extends FragmentView<?>> extends PagerAdapter {
    /**
     * Titles are read once when the class loads, and createTabView also compares against them to
     * tell which page is being built.
     */
    private static final String classTitle = YomApp.getApp().getString(R.string.tag_show_class);
    private static final String abilityTitle = YomApp.getApp().getString(R.string.tag_show_ability);

    @NonNull
    protected final V owner;
    @NonNull
    protected final TagPickModel dataSource;
    @NonNull
    private final TagSelectListener tagListener;
    @Nullable
    private final BookSelection selection;
    private TagGridAdapter<V> classAdapter;
    private TagGridAdapter<V> abilityAdapter;

    public TagPickPagerAdapter(@NonNull final V owner, @Nullable final BookSelection selection,
                               @NonNull final TagPickModel dataSource, @NonNull final TagSelectListener tagListener) {
        this.owner = owner;
        this.selection = selection;
        this.dataSource = dataSource;
        this.tagListener = tagListener;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Position 0 is the class page; every other position is treated as the ability page.
     */
    public final String titleAt(final int position) {
        if (0 == position) return classTitle;
        return abilityTitle;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return titleAt(position);
    }

    /**
     * Returns null when the owner has no activity; otherwise the page view is added to the
     * container here, before instantiateItem returns it.
     */
    public View createPageView(final ViewGroup container, final int position) {
        final FragmentActivity activity = owner.getActivity();
        if (null == activity) return null;

        final View child;
        if (0 == position) {
            child = createTabView(LayoutInflater.from(activity), classTitle);
        } else {
            child = createTabView(LayoutInflater.from(activity), abilityTitle);
        }
        container.addView(child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return child;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        return createPageView(container, position);
    }

    public void notifyTagChanged(@Nullable final TagTypeShowNode selectedTag) {
        if (null != classAdapter) refreshItem(classAdapter, selectedTag);
        if (null != abilityAdapter) refreshItem(abilityAdapter, selectedTag);
    }

    /**
     * setSelectedTag returns the previously selected tag, and only its row and the new tag's row
     * are notified. A null tag gives -1, and any negative position is skipped. Example: old tag at
     * 2 and new tag at 5 repaint rows 2 and 5 only.
     */
    private void refreshItem(final @NonNull TagGridAdapter<V> adapter,
                             final @Nullable TagTypeShowNode selectedTag) {
        final TagTypeShowNode oldChecked = adapter.setSelectedTag(selectedTag);
        final int oldPosition;
        if (null == oldChecked) {
            oldPosition = -1;
        } else {
            oldPosition = adapter.positionOf(oldChecked);
        }
        final int newPosition;
        if (null != selectedTag) {
            newPosition = adapter.positionOf(selectedTag);
        } else {
            newPosition = -1;
        }

        if (oldPosition >= 0) adapter.notifyItemChanged(oldPosition);
        if (newPosition >= 0) adapter.notifyItemChanged(newPosition);
    }

    /**
     * The new counts go to dataSource first because countTags reads them from there; each adapter
     * that exists then gets the same totals and redraws fully.
     */
    public void updateCounts(@NonNull final DoubleKeyMap<TagTypeShowNode, Long, Integer> tagCounts) {
        dataSource.setTagCounts(tagCounts);
        final Map<TagTypeShowNode, Integer> tagCountMap = countTags();
        if (null != classAdapter) {
            classAdapter.setTagCounts(tagCountMap);
            classAdapter.notifyDataSetChanged();
        }
        if (null != abilityAdapter) {
            abilityAdapter.setTagCounts(tagCountMap);
            abilityAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each call inflates a new list view, but an adapter already built for that title is reused
     * and set on it, so one adapter holds each page's selection and counts across page rebuilds. A
     * title matching neither page returns null.
     */
    private View createTabView(@NonNull final LayoutInflater inflater, @NonNull final String tabTitle) {
        final View view = inflater.inflate(R.layout.common_list_view, null);
        final RecyclerView lv = (RecyclerView) owner.findView(view, R.id.common_ListView);
        final TagGridAdapter<V> adapter;
        if (classTitle.equals(tabTitle)) {
            if (null == classAdapter) {
                final List<TagTypeShowNode> tags = dataSource.getTags();
                classAdapter = new TagGridAdapter<>(owner, lv, tags, dataSource.getTagIcons(),
                        countTags(), dataSource.getSelectedTag(),
                        new ItemAdapter.ItemClickHandler<TagTypeShowNode, V>(owner, lv) {
                            @Override
                            public void onItemClick(final int viewType, final TagTypeShowNode tag,
                                                    @NonNull final V page) {
                                tagListener.onTagSelected(tag);
                            }
                        });
            }
            adapter = classAdapter;
        } else if (abilityTitle.equals(tabTitle)) {
            if (null == abilityAdapter) {
                final List<TagTypeShowNode> tags = dataSource.getAbilities();
                abilityAdapter = new TagGridAdapter<>(owner, lv, tags, dataSource.getTagIcons(),
                        countTags(), dataSource.getSelectedTag(),
                        new ItemAdapter.ItemClickHandler<TagTypeShowNode, V>(owner, lv) {
                            @Override
                            public void onItemClick(final int viewType, final TagTypeShowNode tag,
                                                    @NonNull final V page) {
                                tagListener.onTagSelected(tag);
                            }
                        });
            }
            adapter = abilityAdapter;
        } else {
            return null;
        }

        lv.setAdapter(adapter);

        return view;
    }

    /**
     * Returns null, not an empty map, when there is no selection; a selection with no ids gives an
     * empty map. Counts are summed per tag across the selected ids, and a null count adds nothing
     * but still puts a new tag in with 0. Example: tag A counted 3 under id 1 and 2 under id 2,
     * with ids 1 and 2 selected, maps to 5.
     */
    @Nullable
    private Map<TagTypeShowNode, Integer> countTags() {
        if (null == selection) return null;
        final Map<TagTypeShowNode, Integer> map = new HashMap<>();
        final DoubleKeyMap<TagTypeShowNode, Long, Integer> tagCountMap = dataSource.getTagCounts();
        for (final Long tagId : selection.getSelectedIds()) {
            final Map<TagTypeShowNode, Integer> idMap = tagCountMap.getBySecond(tagId);
            if (null == idMap) continue;
            for (final Map.Entry<TagTypeShowNode, Integer> entry : idMap.entrySet()) {
                final TagTypeShowNode tag = entry.getKey();
                Integer count = map.get(tag);
                if (null == count) count = 0;
                if (null != entry.getValue()) count += entry.getValue();
                map.put(tag, count);
            }
        }

        return map;
    }

}
