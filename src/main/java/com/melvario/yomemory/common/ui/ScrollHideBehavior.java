/*
 * CoordinatorLayout behavior that slides its child off the bottom edge when nested content scrolls
 * forward and slides it back when the content scrolls back. Only vertical nested scrolls are
 * accepted. While a hide slide runs, an animating flag stops further scroll steps from restarting
 * it, and the child becomes INVISIBLE only when the slide ends. Showing makes the child VISIBLE
 * first and then animates its offset back to zero.
 */
package com.melvario.yomemory.common.ui;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

/**
 * {@link CoordinatorLayout.Behavior} to hide the child view when the content scrolls forward
 * and show it again when the content scrolls back.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class ScrollHideBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * A single interpolator is shared by all instances of the behavior.
     */
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();
    /**
     * True from the start of a hide animation until it ends or is cancelled.
     */
    private boolean animating = false;

    /**
     * Default constructor for instantiating ScrollHideBehavior behaviors.
     */
    public ScrollHideBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL)
                || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target,
                nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout,
                               View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed);
        // A positive dyConsumed means the content moved toward its end. During a hide slide the
        // child is still VISIBLE, so a reverse scroll at that point does nothing until the slide
        // ends.
        if (dyConsumed > 0 && !animating && child.getVisibility() == View.VISIBLE) {
            hide(child);
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            show(child);
        }
    }

    private void hide(View view) {
        // The distance is the height plus the bottom margin; for example, a 56 px view with a 16
        // px margin moves 72 px, which takes it fully below the bottom edge.
        ViewCompat.animate(view).translationY(view.getHeight() + getBottomMargin(view))
                .setInterpolator(interpolator).withLayer()
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationCancel(View view) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        animating = false;
                        // INVISIBLE rather than GONE keeps the layout space and is the state
                        // onNestedScroll checks to decide when to show the view again.
                        view.setVisibility(View.INVISIBLE);
                    }
                }).start();
    }

    private void show(View view) {
        view.setVisibility(View.VISIBLE);
        // Clearing the listener stops the hide listener, which the view's animator would otherwise
        // keep, from setting the view INVISIBLE when this show animation ends.
        ViewCompat.animate(view).translationY(0)
                .setInterpolator(interpolator).withLayer().setListener(null)
                .start();
    }

    private int getBottomMargin(View v) {
        // Views whose layout params carry no margins count as having a zero margin.
        int bottomMargin = 0;
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            bottomMargin = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
        }
        return bottomMargin;
    }
}
