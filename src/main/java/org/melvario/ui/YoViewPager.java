/*
 * A ViewPager whose swiping can be switched off. While it is disabled, both touch handling and
 * interception return false, so the pager neither pages nor takes gestures from its children.
 * While it is enabled, an IllegalArgumentException from ViewPager's own handling is caught and the
 * event counts as not handled.
 */
package org.melvario.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class YoViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public YoViewPager(Context context) {
        super(context);
    }

    public YoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        return this.swipeEnabled && _onTouchEvent(ev);
    }

    private boolean _onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return this.swipeEnabled && _onInterceptTouchEvent(ev);
    }

    private boolean _onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Takes effect from the next touch event, and page changes made in code are unaffected.
     */
    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
