/*
 * Draws the theme's list divider, or a given drawable, between RecyclerView items along one
 * orientation and reserves room for it. Vertical mode paints lines under children across the
 * parent's padded width, with one line per row for a multi-column GridLayoutManager. Horizontal
 * mode paints lines to the right of children across the padded height. Every item gets the same
 * offset, on its bottom or its right side.
 */
package com.melvario.yomemory.common.ui.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class OrientedDividerDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    private Drawable divider;
    private int     orientation;

    public OrientedDividerDecoration(final Context context, final int orientation) {
        TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        setOrientation(orientation);
    }

    /**
     * Used by create; the drawable is taken as given and the orientation starts as vertical.
     */
    private OrientedDividerDecoration(final Drawable divider) {
        this.divider = divider;
        setOrientation(LinearLayoutManager.VERTICAL);
    }

    public static OrientedDividerDecoration create(final Drawable divider) {
        return new OrientedDividerDecoration(divider);
    }

    public void setOrientation(final int orientation) {
        // Only LinearLayoutManager.HORIZONTAL or VERTICAL is accepted; anything else throws
        // IllegalArgumentException, including when called from the constructor.
        if (orientation != LinearLayoutManager.HORIZONTAL
                && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVerticalDividers(c, parent);
        } else {
            drawHorizontalDividers(c, parent);
        }
    }

    public void drawVerticalDividers(final Canvas c,
            final RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        final RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // Matches the exact GridLayoutManager class only, so a subclass falls through to the
        // per-child loop below.
        if (GridLayoutManager.class == layoutManager.getClass()) {
            final int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            if (spanCount > 1) {
                // Treats every spanCount consecutive children as a row and draws under every row
                // except the last. For example, 7 children with spanCount 3 give loop 2, so lines
                // go under children 0 and 3, while 6 children give loop 1 after the decrement.
                int loop = childCount / spanCount;
                if (childCount % spanCount == 0) {
                    loop--;
                }
                for (int i = 0; i < loop; i++) {
                    final View child = parent.getChildAt(i * spanCount);
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    final int top = child.getBottom() + params.bottomMargin;
                    final int bottom = top + divider.getIntrinsicHeight();
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
                return;
            }
        }
        // A single-column grid and any other layout manager get a line under every attached child.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontalDividers(final Canvas c,
            final RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            // The strip's width is taken from the drawable's intrinsic height.
            final int right = left + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view,
            final RecyclerView parent, final RecyclerView.State state) {
        // The gap is reserved for every item, including grid items whose row gets no drawn line.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
