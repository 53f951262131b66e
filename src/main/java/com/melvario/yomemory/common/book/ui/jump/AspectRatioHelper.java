/*
 * Sizes a view, and any companion views, from its own laid-out width once the first global layout
 * has happened. The width is fixedWidth when that is positive, and otherwise the view's width
 * minus its horizontal padding. The height is either an absolute value or a factor of the width,
 * and is never larger than the width. The first height computed is cached, and later calls do
 * nothing once it is positive.
 */
package com.melvario.yomemory.common.book.ui.jump;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class AspectRatioHelper {
    private int fixedWidth;
    /**
     * Written inside the layout callback and read at the start of applyAspectRatio. Because it is
     * volatile, the early-return check sees a height set by a completed callback.
     */
    private volatile int measuredHeight;
    private float ratio;

    protected float getRatio() {
        return this.ratio;
    }

    public void applyAspectRatio(@NonNull final View view, @NonNull final  View... views) {
        if (this.measuredHeight > 0) {
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so each call sizes the views at most once.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                final int width;
                if (AspectRatioHelper.this.fixedWidth > 0) {
                    width = AspectRatioHelper.this.fixedWidth;
                } else {
                    width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
                }
                final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = width;
                float ratio = AspectRatioHelper.this.getRatio();
                if (ratio > 0) {
                    // a positive ratio is an absolute height, otherwise a factor of the width
                    layoutParams.height = (int) ratio;
                } else {
                    // A ratio of zero or less is used as a width factor: width 300 with ratio
                    // -0.75 gives a height of 225, and ratio 0 gives 0.
                    layoutParams.height = (int) Math.abs(width * ratio);
                }
                // Caps the height at the width: a computed height of 400 with width 300 becomes
                // 300.
                if (layoutParams.height > layoutParams.width) {
                    layoutParams.height = width;
                }
                AspectRatioHelper.this.measuredHeight = layoutParams.height;
                view.setLayoutParams(layoutParams);
                // Companion views take the same height, and their widths are left unchanged.
                for (View extraView : views) {
                    final ViewGroup.LayoutParams paramsOfView = extraView.getLayoutParams();
                    paramsOfView.height = AspectRatioHelper.this.measuredHeight;
                    extraView.setLayoutParams(paramsOfView);
                }
            }
        });
    }
}
