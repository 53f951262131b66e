/*
 * LinearLayout that sizes itself to fit children measured without a size limit. Along its
 * orientation it adds up every child's size plus margins; across it, it takes the first child's
 * size. An EXACTLY spec from the parent overrides the computed value on that axis. The shared
 * childSize array carries each child's width and height out of measureChild.
 */
package com.melvario.yomemory.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class FullyLinearLayout extends LinearLayout {

    /**
     * Scratch output for measureChild, with width at index 0 and height at index 1, both including
     * margins. It is reused for every child, so a child that fails to measure leaves the previous
     * child's numbers in it.
     */
    private int[] childSize = new int[2];

    public FullyLinearLayout(Context context) {
        super(context);
    }

    public FullyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullyLinearLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            measureChild(this, i,
                    MeasureSpec.makeMeasureSpec(i, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(i, MeasureSpec.UNSPECIFIED), childSize);
            // Example: vertical, with children 100x40 and 80x60 px including margins, gives height
            // 100 (40 + 60) and width 100, taken from the first child only.
            if (getOrientation() == LinearLayout.HORIZONTAL) {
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
        // Only EXACTLY is honored; AT_MOST is treated as unbounded, so the result can exceed the
        // parent's limit.
        width = widthMode == MeasureSpec.EXACTLY ? widthSize : width;
        height = heightMode == MeasureSpec.EXACTLY ? heightSize : height;
        setMeasuredDimension(width, height);
    }

    @SuppressWarnings("SameParameterValue")
    private void measureChild(LinearLayout parent, int pos, int widthSpec, int heightSpec, int[] size) {
        try {
            View child = parent.getChildAt(pos);
            if (child == null) {
                return;
            }
            // Any exception, including a ClassCastException from an unexpected params type, is
            // swallowed and size keeps its previous contents.
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // getChildMeasureSpec subtracts the padding passed here from the spec size when it
            // builds the child's spec.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight(),
                    params.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    getPaddingTop() + getPaddingBottom(),
                    params.height);
            child.measure(childWidthSpec, childHeightSpec);
            int width = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int height = child.getMeasuredHeight() + params.bottomMargin + params.topMargin;
            size[0] = width;
            size[1] = height;
        } catch (Exception e) {
            // ignore
        }
    }

}
