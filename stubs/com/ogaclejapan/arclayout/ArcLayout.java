/*
 * Arranges its children only; unlike the library's layout, it paints no coloured arc behind them.
 */
package com.ogaclejapan.arclayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the arc layout library's layout (com.ogaclejapan.arclayout is not served by the
 * registry): a square of twice the radius whose visible children are centred on its {@link Arc},
 * at the axis radius from the middle, spread evenly along the arc from its start.
 */
public class ArcLayout extends ViewGroup {

    private Arc arc = Arc.CENTER;
    private int radius;
    private int axisRadius;

    public ArcLayout(Context context) {
        super(context);
    }

    public ArcLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setArc(Arc arc) {
        this.arc = arc;
        requestLayout();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        requestLayout();
    }

    public void setAxisRadius(int axisRadius) {
        this.axisRadius = axisRadius;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = radius * 2;
        int childSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = child.getLayoutParams();
                child.measure(getChildMeasureSpec(childSpec, 0, lp.width),
                        getChildMeasureSpec(childSpec, 0, lp.height));
            }
        }
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        double step = (double) arc.sweepAngle / count;
        int centerX = (r - l) / 2;
        int centerY = (b - t) / 2;
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            double angle = Math.toRadians(arc.startAngle + step * index++);
            int x = centerX + (int) Math.round(axisRadius * Math.cos(angle));
            int y = centerY + (int) Math.round(axisRadius * Math.sin(angle));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
        }
    }
}
