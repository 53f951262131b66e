/*
 * Turns horizontal flings on a view into swipe callbacks, using a GestureDetector fed from a touch
 * listener that still lets the view handle each event. For a ViewPager, a page-change listener
 * tracks the selected page, and a swipe is forwarded only when it would go past the first or last
 * page. A fling toward the right is reported as Gravity.LEFT and a fling toward the left as
 * Gravity.RIGHT. FragmentRequestEntry pairs a fragment request with a position.
 */
package com.melvario.yomemory.common.util;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.melvario.yomemory.common.app.FragmentFactory;

public class SwipeUtil {
    /**
     * A null listener removes any touch listener from the view. Otherwise a fling counts as a
     * swipe when it travels more than a fifth of the screen width.
     */
    public static void setSwipeListener(@NonNull View view, @Nullable final SwipeListener listener) {
        if (listener == null) {
            view.setOnTouchListener(null);
            return;
        }
        final DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;
        // Integer division, e.g. a 1080 px wide screen gives 216 px.
        final int swipeMinDistance = screenWidth / 5;
        final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                final boolean left, right;
                // When either event is missing, only the sign of velocityX decides the direction,
                // with no distance threshold.
                if (e1 == null || e2 == null) {
                    right = velocityX > 0;
                    left = velocityX < 0;
                } else {
                    right = e2.getX() - e1.getX() > swipeMinDistance;
                    left = e1.getX() - e2.getX() > swipeMinDistance;
                }
                // Right is checked first. A finger moving right reports Gravity.LEFT, and one
                // moving left reports Gravity.RIGHT.
                if (right) {
                    listener.onSwipe(Gravity.LEFT);
                    return true;
                }
                if (left) {
                    listener.onSwipe(Gravity.RIGHT);
                    return true;
                }
                // Shorter flings fall through to the default handler, which returns false.
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Every event reaches the detector. Returning false leaves the event to the view's
                // own handling, so a pager still scrolls.
                detector.onTouchEvent(event);
                final int motionEvent = event.getAction();
                final int upEvent = MotionEvent.ACTION_UP;
                // Calling performClick on ACTION_UP is what the ClickableViewAccessibility lint
                // check asks of custom touch listeners.
                if (upEvent == motionEvent) {
                    v.performClick();
                }
                return false;
            }
        });
    }

    /**
     * Forwards LEFT only on the first page and RIGHT only on the last page, so swipes within range
     * are left to the pager itself. Each call adds another page listener and replaces the pager's
     * touch listener.
     */
    public static void bindSwipeToPager(@NonNull final ViewPager pager, @NonNull final SwipeListener listener) {
        final PagePositionListener pageListener = new PagePositionListener();
        pager.addOnPageChangeListener(pageListener);
        setSwipeListener(pager, new SwipeListener() {
            @Override
            public void onSwipe(int position) {
                // With 5 pages, RIGHT is forwarded only at position 4. The pager must have an
                // adapter, or getAdapter().getCount() throws.
                if (Gravity.LEFT == position && pageListener.position == 0) {
                    listener.onSwipe(Gravity.LEFT);
                } else if (Gravity.RIGHT == position &&
                        pageListener.position == pager.getAdapter().getCount() - 1) {
                    listener.onSwipe(Gravity.RIGHT);
                }
            }
        });
    }

    /**
     * Keeps the last index from onPageSelected, starting at 0, and ignores scroll events.
     */
    private static class PagePositionListener implements ViewPager.OnPageChangeListener {
        int position = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            this.position = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }


    /**
     * In this class, position receives Gravity.LEFT or Gravity.RIGHT.
     */
    public interface SwipeListener {
        void onSwipe(int position);
    }

    /**
     * Immutable pairing of a non-null fragment request with an int position.
     */
    public static class FragmentRequestEntry {
        @NonNull
        final FragmentFactory.FragmentRequest request;
        final int position;

        public FragmentRequestEntry(@NonNull FragmentFactory.FragmentRequest request, int position) {
            this.request = request;
            this.position = position;
        }

        @NonNull
        public FragmentFactory.FragmentRequest getRequest() {
            return request;
        }

        public int getPosition() {
            return position;
        }
    }
}
