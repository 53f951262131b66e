package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for the Baidu map SDK's map view (the SDK is a renderer with its own servers and is not
 * rebuilt here): a plain view group that draws no map. It holds one BaiduMap, reports the map as
 * loaded once it is attached, and hands taps, double taps, long presses, drags and scrolls to it.
 */
public class MapView extends FrameLayout {

    private final BaiduMap map;
    private final GestureDetector gestures;
    private LogoPosition logoPosition = LogoPosition.logoPostionleftBottom;
    private boolean zoomControlsShown = true;
    private Point scaleControlPosition;
    private boolean loaded;
    private boolean scrolling;
    private Marker dragged;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new BaiduMap(this);
        // Only tap, double tap, long press and one-finger scroll are handled; unlike the Baidu
        // MapView, there is no pinch zoom, rotation or tilt.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                map.tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                map.doubleTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                dragged = map.longPress(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (dragged == null) {
                    map.scroll(distanceX, distanceY, !scrolling);
                    scrolling = true;
                }
                return true;
            }
        });
    }

    public BaiduMap getMap() {
        return map;
    }

    public LogoPosition getLogoPosition() {
        return logoPosition;
    }

    public void setLogoPosition(LogoPosition position) {
        this.logoPosition = position;
    }

    public void showZoomControls(boolean show) {
        // Only stored; no zoom buttons are shown, whereas the Baidu MapView draws them.
        this.zoomControlsShown = show;
    }

    public boolean isZoomControlsShown() {
        return zoomControlsShown;
    }

    public Point getScaleControlPosition() {
        return scaleControlPosition;
    }

    public void setScaleControlPosition(Point position) {
        this.scaleControlPosition = position;
    }

    /**
     * Empty, like onPause; in the Baidu SDK these resume and pause the map's rendering, which this
     * stub does not have.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!loaded) {
            loaded = true;
            post(new Runnable() {
                @Override
                public void run() {
                    map.notifyLoaded();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.notifyTouch(event);
        final int action = event.getActionMasked();
        if (dragged != null && action == MotionEvent.ACTION_MOVE) {
            map.drag(dragged, event.getX(), event.getY());
            return true;
        }
        gestures.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragged != null) {
                map.dragEnd(dragged);
                dragged = null;
            }
            if (scrolling) {
                scrolling = false;
                map.scrollEnd();
            }
        }
        return true;
    }
}
