/*
 * Draws the theme's list divider between RecyclerView items laid out in a grid and reserves space
 * for it. getItemOffsets uses the item position, adapter item count and span count to decide
 * whether an item gets a right gap, a bottom gap or both, while onDraw paints a strip under and a
 * strip to the right of every attached child. The span count comes from a GridLayoutManager or a
 * StaggeredGridLayoutManager; other managers get -1, and then every item takes both gaps.
 */
package com.melvario.yomemory.common.ui.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class GridDividerDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    private Drawable divider;

    public GridDividerDecoration(final Context context) {
        // The TypedArray is recycled once the drawable is read and must not be used after that.
        TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        // Horizontal strips are drawn first, so vertical strips paint over them where the two
        // cross.
        drawHorizontalDividers(c, parent);
        drawVerticalDividers(c, parent);
    }

    private int getSpanCount(final RecyclerView parent) {
        // 列数
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {

            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        return spanCount;
    }

    public void drawHorizontalDividers(final Canvas c, final RecyclerView parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int left = child.getLeft() - params.leftMargin;
            // The strip runs past the right margin by the divider width, which also fills the
            // corner where it meets the vertical strip.
            final int right = child.getRight() + params.rightMargin + divider.getIntrinsicWidth();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawVerticalDividers(final Canvas c, final RecyclerView parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int top = child.getTop() - params.topMargin;
            final int bottom = child.getBottom() + params.bottomMargin;
            final int left = child.getRight() + params.rightMargin;
            // The vertical strip's width is taken from the drawable's intrinsic height and starts
            // just past the child's right margin.
            final int right = left + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * True for the last position of each row in a GridLayoutManager or a vertical staggered grid;
     * with spanCount 3 that is positions 2, 5 and 8. A horizontal staggered grid uses the trailing
     * partial group test instead.
     */
    private boolean isBottomEdge(final RecyclerView parent, final int pos, final int spanCount,
            final int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            if ((pos + 1) % spanCount == 0) {// 如果是最后一列，则不需要绘制右边
                return true;
            }
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                if ((pos + 1) % spanCount == 0) {// 如果是最后一列，则不需要绘制右边
                    return true;
                }
            } else {
                if (pos >= childCount - childCount % spanCount) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For a grid or a vertical staggered grid, only items in an incomplete final group qualify:
     * with 7 items and spanCount 3, 7 - 7 % 3 = 6, so only position 6 does, and with 6 items none
     * do.
     */
    private boolean isRightEdge(final RecyclerView parent, final int pos, final int spanCount,
            final int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            if (pos >= childCount - childCount % spanCount) {
                return true;
            }
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                if (pos >= childCount - childCount % spanCount) {
                    return true;
                }
            } else {
                if ((pos + 1) % spanCount == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The right-edge case is checked first, so an item matching both tests gets only a right gap.
     * With 7 items and spanCount 3, position 6 gets a right gap, position 2 only a bottom gap, and
     * position 0 both.
     */
    @Override
    public void getItemOffsets(final Rect outRect, final int itemPosition,
            final RecyclerView parent) {
        int spanCount = getSpanCount(parent);
        // Uses the adapter's full item count, while the draw methods only loop over attached
        // children.
        int childCount = parent.getAdapter().getItemCount();
        if (isRightEdge(parent, itemPosition, spanCount, childCount)) {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        } else if (isBottomEdge(parent, itemPosition, spanCount, childCount)) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), divider.getIntrinsicHeight());
        }
    }
}
