/*
 * GridView that, when its height is WRAP_CONTENT, measures itself tall enough to show every row,
 * so it can sit inside a scrolling parent without needing to scroll itself.
 */
package com.melvario.yomemory.common.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A non-scrollable GridView with its height equals to its content
 */
public class FullyGridView extends GridView {
    public FullyGridView(Context context) {
        super(context);
    }

    public FullyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullyGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FullyGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec with a very large size makes GridView measure all of its rows. Shifting
        // by 2 keeps the number inside the size bits, because MeasureSpec uses the top two bits
        // for the mode.
        heightMeasureSpec = getLayoutParams().height == LayoutParams.WRAP_CONTENT
                ? MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST)
                : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
