/*
 * LinearLayoutManager that measures its RecyclerView to fit every item. Each adapter position is
 * bound to a view from the recycler, measured without a size limit, and then handed back. Sizes
 * add up along the orientation, the first item gives the cross-axis size, and an EXACTLY spec
 * overrides either axis. Because every item is bound and measured, the cost grows with the item
 * count.
 */
package com.melvario.yomemory.common.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class FullyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Scratch output for measureChild, with width at index 0 and height at index 1, both including
     * margins; a failed measure leaves the previous item's values.
     */
    private int[] childSize = new int[2];

    public FullyLinearLayoutManager(Context context) {
        super(context);
    }

    public FullyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        // Loops over every adapter item, not only the children currently laid out.
        for (int i = 0; i < getItemCount(); i++) {
            measureChild(recycler, i,
                    View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                    childSize);
            if (getOrientation() == HORIZONTAL) {
                width += childSize[0];
                if (i == 0) {
                    height = childSize[1];
                }
            } else {
                height += childSize[1];
                if (i == 0) {
                    width = childSize[0];
                }
            }
        }
        // Only EXACTLY is honored; AT_MOST results are not clamped to the parent's limit.
        width = widthMode == View.MeasureSpec.EXACTLY ? widthSize : width;
        height = heightMode == View.MeasureSpec.EXACTLY ? heightSize : height;
        setMeasuredDimension(width, height);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position,
                              int widthSpec, int heightSpec, int[] outDimensions) {
        try {
            // 获取子parent，并测量
            View childParent = recycler.getViewForPosition(position);
            if (childParent == null) {
                return;
            }
            // Margins come from RecyclerView.LayoutParams and are added to the measured size
            // below.
            RecyclerView.LayoutParams lp =
                    (RecyclerView.LayoutParams) childParent.getLayoutParams();
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight(), lp.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    getPaddingTop() + getPaddingBottom(), lp.height);
            childParent.measure(childWidthSpec, childHeightSpec);
            int width = childParent.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int height = childParent.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;
            outDimensions[0] = width;
            outDimensions[1] = height;
            // Handing the view back lets the recycler reuse it during normal layout.
            recycler.recycleView(childParent);
        } catch (Exception e) {
            // ignore
        }
    }

}
