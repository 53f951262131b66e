/*
 * A tag filter that builds a title header with an all-tags radio and a tab footer, then wires a
 * TagPickPagerAdapter into the content view when that view is a YoViewPager. Every selection,
 * whether it comes from the header or from the pager, runs through selectTag. selectTag updates
 * the radio, tells the pager and hands the old and new tag to the merger. The controller's model
 * is cast to PickSource to reach its pick state on every call, and refreshPager pushes the tag
 * filter's counts into the pager once attach has created it.
 */
package com.melvario.yomemory.common.book.ui.tag.node;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.book.ui.filter.PickSource;
import com.melvario.yomemory.common.book.ui.map.TagPickPagerAdapter;
import com.melvario.yomemory.common.util.SwipeUtil;

import java.util.List;

import org.melvario.mvc.FragmentView;
import org.melvario.ui.YoViewPager;

public abstract class TagPickFilter<M extends PageBase & PickSource<?>> extends TagFilterBase<M> {
    /**
     * Mode code given by the subclass; modes 5 and 3 turn on swipe handling in attach.
     */
    private final int mode;
    /**
     * Set in attach; selectTag checks it for null because it may run before attach.
     */
    private RadioButton allTagCheck;
    /**
     * Created only when attach finds a YoViewPager; otherwise it stays null and refreshPager and
     * selectTag skip the pager.
     */
    private TagPickPagerAdapter pagerAdapter;

    public TagPickFilter(@NonNull FragmentView<M> mvcController, @NonNull MergerProvider merger, int mode) {
        super(mvcController, merger);
        this.mode = mode;
    }

    @Override
    public final boolean attach(@NonNull final Activity activity, @NonNull List<View> headers, @NonNull List<View> foot,
                                @NonNull View contentView) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        @SuppressLint("InflateParams")
        ViewGroup head = (ViewGroup) inflater.inflate(R.layout.map_filter_tag_filter_title, null);
        headers.add(head);
        @SuppressLint("InflateParams")
        TabLayout footView = (TabLayout) inflater.inflate(R.layout.common_tab_up, null);
        foot.add(footView);
        final TabLayout tabLayout = footView;

        PageBase model = mvcController.getModel();
        View titleBox = mvcController.findView(head, R.id.map_layer_pick_tag_pick_title_box);
        allTagCheck = (RadioButton) mvcController.findView(titleBox, R.id.map_layer_pick_all_tag);
        PickSource ps = (PickSource) model;
        // When hasNoBooks holds, the radio is shown, checked when no tag is selected, and tapping
        // the title box clears the selection; otherwise the radio is hidden.
        if (ps.getPickState().hasNoBooks()) {
            // The radio takes no touches and has no listener, so it only mirrors state while the
            // title box takes the tap.
            allTagCheck.setOnCheckedChangeListener(null);
            allTagCheck.setClickable(false);
            allTagCheck.setChecked(ps.getPickState().getTagFilter().getSelectedTag() == null);
            allTagCheck.setVisibility(View.VISIBLE);
            titleBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTag(null);
                }
            });
        } else {
            allTagCheck.setVisibility(View.GONE);
        }

        // The header and footer are already added when this returns false, so the caller still
        // gets them without a pager.
        if (!YoViewPager.class.isInstance(contentView)) {
            return false;
        }
        final YoViewPager viewPager = (YoViewPager) contentView;
        // Taps in the pager feed back into selectTag, the same path the all-tags tap uses.
        pagerAdapter = new TagPickPagerAdapter(mvcController, ps.getPickState().getSelection(),
                ps.getPickState().getTagFilter(),
                new TagSelectListener() {
                    @Override
                    public void onTagSelected(TagTypeShowNode node) {
                        selectTag(node);
                    }
                });
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setSwipeEnabled(true);
        // Only modes 5 and 3 listen for swipes; a swipe that reports a mode different from this
        // filter's calls onTagChanged.
        if ((5 == mode) || (3 == mode)) {

            SwipeUtil.bindSwipeToPager(viewPager, new SwipeUtil.SwipeListener() {
                @Override
                public void onSwipe(int mode) {
                    // The listener's mode parameter shadows the field, hence the qualified name.
                    if (TagPickFilter.this.mode != mode) {
                        onTagChanged();
                    }
                }
            });

        }

        TagTypeShowNode tag = ps.getPickState().getTagFilter().getSelectedTag();
        // If the stored selection lies under the ability root, the second tab is opened at start.
        if ((tag != null) && (tag.getPath().length > 0) && ("ability".equals(tag.getPath()[0]))) {
            tabLayout.getTabAt(1).select();
        }

        return true;
    }

    /**
     * Called from the swipe listener when the swiped mode differs from this filter's.
     */
    protected abstract void onTagChanged();

    /**
     * Reads the old selection before telling the pager, then passes old and new to the merger and
     * returns the old one. This method writes no selection to the model itself.
     */
    private TagTypeShowNode selectTag(@Nullable TagTypeShowNode node) {
        if (allTagCheck != null) {
            allTagCheck.setChecked(node == null);
        }
        PageBase model = mvcController.getModel();
        TagTypeShowNode origin = ((PickSource) model).getPickState().getTagFilter().getSelectedTag();
        if (pagerAdapter != null) {
            pagerAdapter.notifyTagChanged(node);
        }
        merger.getMerger().mergeTags(origin, node);
        return origin;
    }

    /**
     * Does nothing before attach has built a pager; otherwise copies the tag filter's current
     * counts into it.
     */
    public final void refreshPager() {
        if (pagerAdapter == null) {
            return;
        }
        PageBase model = mvcController.getModel();
        pagerAdapter.updateCounts(((PickSource) model).getPickState().getTagFilter().getTagCounts());
    }
}
