/*
 * Wires a DrawerLayout so that its drawer stays locked open once shown. The drawer can then be
 * closed through a menu button, either by clicking it or by flinging across it toward the drawer's
 * own side. The lock is lifted again whenever the drawer closes.
 */
package com.melvario.yomemory.common.util;

import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

public class DrawerHelper {

    public static void bindDrawer(@NonNull final DrawerLayout drawer, @NonNull View menuBtn, final int drawerId) {
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Lock modes restrict only the user's dragging; the closeDrawer calls below still
                // close the locked drawer.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        });

        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(drawerId);
            }
        });
        // close the drawer when the user flings it towards its edge
        final GestureDetector gestureDetector = new GestureDetector(
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        // A fling with either end missing is consumed without doing anything.
                        if (null == e1 || null == e2) {
                            return true;
                        }
                        // Start x minus end x above 50 pixels means a leftward fling; for example,
                        // 300 to 200 gives 100. That closes the drawer only when drawerId is
                        // Gravity.LEFT; otherwise the default fling handling runs.
                        if (e1.getX() - e2.getX() > 50.0F) {
                            if (Gravity.LEFT == drawerId) {
                                drawer.closeDrawer(drawerId);
                                return true;
                            }
                        } else if (e2.getX() - e1.getX() > 50.0F) {
                            if (Gravity.RIGHT == drawerId) {
                                drawer.closeDrawer(drawerId);
                                return true;
                            }
                        }
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }
                });
        menuBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // The detector sees every touch event of the gesture, and a click is performed on
                // ACTION_UP. Returning false lets the button's own touch handling run as well.
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    v.performClick();
                }
                return false;
            }
        });
    }
}
