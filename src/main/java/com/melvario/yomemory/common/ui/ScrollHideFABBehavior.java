/*
 * CoordinatorLayout behavior that hides a design-library FloatingActionButton while its nested
 * scrolling content moves down and shows it again when it moves up. It accepts vertical nested
 * scrolls, then on each step compares the consumed vertical distance with the button's visibility.
 * An animating flag, set by the hide animation's listener, stops a second hide from starting while
 * one runs.
 */
package com.melvario.yomemory.common.ui;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

/** Custom FAB behavior to hide or show the FAB when scrolling */
public class ScrollHideFABBehavior extends FloatingActionButton.Behavior {
  private static final Interpolator interpolator = new FastOutSlowInInterpolator();
  /**
   * True only while a hide animation runs; show never changes it.
   */
  private boolean animating = false;

  @Override
  public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target,
      int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    handleNestedScroll(coordinatorLayout, child, target, dxConsumed,
        dyConsumed, dxUnconsumed, dyUnconsumed);
  }

  /**
   * This two-argument form lets CoordinatorLayout create the behavior from a layout_behavior
   * attribute in XML; both arguments are ignored.
   */
  public ScrollHideFABBehavior(Context context, AttributeSet attrs) {
    super();
  }

  @Override
  public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
      View directTargetChild, View target, int nestedScrollAxes) {
    return acceptNestedScroll(coordinatorLayout, child, directTargetChild,
        target, nestedScrollAxes);
  }

  public boolean acceptNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
      View directTargetChild, View target, int nestedScrollAxes) {
    // Only an axes value of exactly vertical is accepted here; any other value, including vertical
    // combined with horizontal, is left to the base behavior.
    return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(
        coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
  }

  public void handleNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
      View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed,
        dyUnconsumed);

    if (dyConsumed > 0 && !animating && child.getVisibility() == View.VISIBLE) {
      // User scrolled down and the FAB is currently visible -> hide the FAB
      hide(child);
    } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
      // User scrolled up and the FAB is currently not visible -> show the FAB
      show(child);
    }
  }

  // Slides the FAB down below its bottom margin, then makes it invisible
  private void hide(View view) {
    // Example: a 56-pixel button with a 16-pixel bottom margin moves down 72 pixels.
    ViewCompat.animate(view).translationY(view.getHeight() + getBottomMargin(view)).setInterpolator(
        interpolator).withLayer().setListener(new ViewPropertyAnimatorListener() {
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
        // INVISIBLE keeps the button's space in layout, unlike GONE.
        view.setVisibility(View.INVISIBLE);
      }
    }).start();
  }

  // Makes the FAB visible and slides it back into place
  private void show(View view) {
    view.setVisibility(View.VISIBLE);
    // Passing null removes the hide listener, so the end of this show does not make the button
    // invisible again.
    ViewCompat.animate(view).translationY(0).setInterpolator(interpolator).withLayer()
        .setListener(null).start();
  }

  private int getBottomMargin(View view) {
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    if (lp instanceof ViewGroup.MarginLayoutParams) {
      return ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
    }
    // Views without margin layout params get no extra offset.
    return 0;
  }
}
