/*
 * CoordinatorLayout behavior that closes the on-screen keyboard whenever nested content scrolls.
 * It accepts vertical nested scrolls, and on each scroll step it asks InputMethodManager to hide
 * the soft input for the child's window.
 */
package com.melvario.yomemory.common.ui;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * {@link CoordinatorLayout.Behavior} to hide soft input on nested scroll.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class HideSoftInputBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * Default constructor for instantiating HideSoftInputBehavior behaviors.
     */
    public HideSoftInputBehavior(Context context, AttributeSet attrs) {
        // The attributes are ignored; CoordinatorLayout uses this two-argument constructor when
        // the behavior is named in layout XML.
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        // Returning true for vertical scrolls is what makes CoordinatorLayout deliver the
        // onNestedScroll calls below.
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL)
                || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target,
                nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout,
                               View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed);
        InputMethodManager imm =
                (InputMethodManager) child.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Runs on every scroll step, even steps that consume no distance; flag 0 requests no
            // special hide options.
            imm.hideSoftInputFromWindow(child.getRootView().getWindowToken(), 0);
        }
    }


}
