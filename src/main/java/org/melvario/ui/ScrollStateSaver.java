/*
 * Records the first laid-out child of a RecyclerView and its top offset on every scroll state
 * change, and scrolls back to them on request. It always reads the layout manager of the
 * RecyclerView given to the constructor, not the one passed to the callback, so the listener
 * belongs on that same view. Position, offset and layout manager class name form one state.
 * saveState and restoreState copy that state to and from a Bundle. restorePosition applies it, but
 * first discards it when the current layout manager class differs from the recorded one.
 */
package org.melvario.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import org.melvario.util.ObjectUtils;

/**
 * <strong>Automatically save/restore scroll position</strong>
 * - For manually set position, invoke setSavedPosition(),
 * - For manually restore position, call restorePosition()
 * Support LinearLayoutManager and StaggeredGridLayoutManager.
 * <p/>
 */
public class ScrollStateSaver extends RecyclerView.OnScrollListener {
    private static final String KEY_LAST_LAYOUT_MANAGER = ScrollStateSaver.class.getName() + ".lastLayoutManager";
    private static final String KEY_LAST_POSITION = ScrollStateSaver.class.getName() + ".lastPosition";
    private static final String KEY_LAST_OFFSET = ScrollStateSaver.class.getName() + ".lastOffset";
    /**
     * Adapter position of the first child and that child's top edge in pixels relative to the
     * RecyclerView; both stay 0 until a scroll, restore or setter changes them.
     */
    private int savedPosition;
    private int savedOffset;
    @Nullable
    private String savedLayoutManager = null;
    private final RecyclerView recyclerView;

    public ScrollStateSaver(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    //MARK: State Guardian
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        RecyclerView.LayoutManager lm = this.recyclerView.getLayoutManager();
        if (lm == null) {
            return;//unavailable
        }
        if (!ObjectUtils.equalsStrings(savedLayoutManager, lm.getClass().getName())) {
            savedLayoutManager = lm.getClass().getName();
        }
        // With no children the previous values are kept. Example: item 12 scrolled 40 px past the
        // top edge saves position 12 and offset -40, which restorePosition passes straight to
        // scrollToPositionWithOffset.
        View headView = lm.getChildAt(0);
        if (headView != null) {
            this.savedOffset = headView.getTop();
            this.savedPosition = lm.getPosition(headView);
        }
        super.onScrollStateChanged(recyclerView, newState);
    }

    //MARK: Interactions

    public final void restoreState(@NonNull Bundle inState) {
        // Missing keys yield null and 0; a null manager name never matches a live one, so
        // restorePosition then falls back to the top.
        savedLayoutManager = inState.getString(KEY_LAST_LAYOUT_MANAGER);
        savedPosition = inState.getInt(KEY_LAST_POSITION);
        savedOffset = inState.getInt(KEY_LAST_OFFSET);
    }

    public final void saveState(@NonNull Bundle outState) {
        outState.putString(KEY_LAST_LAYOUT_MANAGER, savedLayoutManager);
        outState.putInt(KEY_LAST_POSITION, savedPosition);
        outState.putInt(KEY_LAST_OFFSET, savedOffset);
    }

    public void reset() {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        savedLayoutManager = lm == null ? null : lm.getClass().getName();
        this.savedPosition = this.savedOffset = 0;
    }

    public void setSavedPosition(int position, int offset) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        savedLayoutManager = lm == null ? null : lm.getClass().getName();
        this.savedPosition = position;
        this.savedOffset = offset;
    }

    public void restorePosition() {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm == null) {
            return;//unavailable
        }
        // Example: a position saved under LinearLayoutManager and restored under
        // StaggeredGridLayoutManager scrolls to position 0, offset 0 instead.
        if (!ObjectUtils.equalsStrings(savedLayoutManager, lm.getClass().getName())) {
            // layout manager changed: reset saved position
            this.savedOffset = 0;
            this.savedPosition = 0;
            savedLayoutManager = lm.getClass().getName();
        }
        // isInstance also accepts subclasses of these managers; any other manager type is not
        // scrolled, though the name check above may already have cleared the saved values.
        if (LinearLayoutManager.class.isInstance(lm)) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(savedPosition, savedOffset);
        } else if (StaggeredGridLayoutManager.class.isInstance(lm)) {
            ((StaggeredGridLayoutManager) lm).scrollToPositionWithOffset(savedPosition, savedOffset);
        }
    }
}
