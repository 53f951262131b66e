/*
 * Measures a grid by measuring every adapter item through the recycler. onMeasure walks the items
 * in rows of spanCount and calls measureChild for each one, which writes into the shared childSize
 * buffer. measureChild fetches a view, measures it at one span's width with unbounded height, adds
 * its margins and recycles it. An EXACTLY spec on either axis replaces the computed value.
 */
package com.melvario.yomemory.common.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * GridLayoutManager whose measured height is the sum of all rows, each row as high as its
 * tallest item, so a grid inside a scrolling parent shows every item.
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    /**
     * Holds width then height, margins included; each measureChild call overwrites it and
     * onMeasure reads it straight after.
     */
    private final int[] childSize = new int[2];

    public FullyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        final int spanCount = getSpanCount();
        int width = 0;
        int height = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        // For example, 5 items with spanCount 2 form rows {0,1}, {2,3} and {4}; heights 40/60,
        // 30/30 and 50 give 60 + 30 + 50 = 140.
        for (int i = 0; i < getItemCount(); i++) {
            measureChild(recycler, i, widthSpec, childSize);
            rowWidth += childSize[0];
            rowHeight = Math.max(rowHeight, childSize[1]);
            // A row ends after spanCount items or at the last item.
            if (i % spanCount == spanCount - 1 || i == getItemCount() - 1) {
                width = Math.max(width, rowWidth);
                height += rowHeight;
                rowWidth = 0;
                rowHeight = 0;
            }
        }
        // Under AT_MOST or UNSPECIFIED the summed size is used even when it is larger than the
        // spec size.
        width = widthMode == View.MeasureSpec.EXACTLY ? widthSize : width;
        height = heightMode == View.MeasureSpec.EXACTLY ? heightSize : height;
        setMeasuredDimension(width, height);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                              int[] outDimensions) {
        // Errors are swallowed, and outDimensions keeps the previous item's values.
        try {
            View child = recycler.getViewForPosition(position);
            if (child == null) {
                return;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Each item gets one span of the available width.
            int spanWidth = View.MeasureSpec.getSize(widthSpec) / getSpanCount();
            // For example, a 300 px spec over 3 spans gives 100 px AT_MOST; a zero spec size
            // leaves the width unbounded.
            int childWidthSpec = spanWidth > 0
                    ? View.MeasureSpec.makeMeasureSpec(spanWidth, View.MeasureSpec.AT_MOST)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // With an unbounded parent, lp.height decides: a fixed height is applied exactly,
            // while MATCH_PARENT or WRAP_CONTENT give an unbounded spec.
            int childHeightSpec = ViewGroup.getChildMeasureSpec(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    getPaddingTop() + getPaddingBottom(), lp.height);
            child.measure(childWidthSpec, childHeightSpec);
            outDimensions[0] = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            outDimensions[1] = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The view goes back to the recycler so that layout can reuse it.
            recycler.recycleView(child);
        } catch (Exception e) {
            // ignore
        }
    }
}
