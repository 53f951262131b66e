package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the range seek bar library's view (com.jaygoo RangeSeekBar is not served by the
 * registry): a bar with two thumbs that choose a left and a right value within a range. Dragging
 * a thumb moves it, never past the other, and tells the listener with isFromUser true; values set
 * in code are told with isFromUser false. A disabled bar ignores touches.
 */
public class RangeSeekBar extends View {

    public interface OnRangeChangedListener {
        void onRangeChanged(RangeSeekBar view, float left, float right, boolean isFromUser);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private float min = 0f;
    private float max = 100f;
    private float left = 0f;
    private float right = 100f;
    private boolean draggingLeft;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setRange(float min, float max) {
        this.min = min;
        this.max = Math.max(min, max);
        setValue(left, right);
    }

    public void setValue(float left, float right) {
        update(left, right, false);
    }

    private void update(float newLeft, float newRight, boolean fromUser) {
        left = Math.max(min, Math.min(newLeft, max));
        right = Math.max(left, Math.min(newRight, max));
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, left, right, fromUser);
        }
    }

    private float toX(float value) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        float fraction = max > min ? (value - min) / (max - min) : 0f;
        return getPaddingLeft() + thumbRadius + fraction * width;
    }

    private float toValue(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        float fraction = width > 0 ? (x - getPaddingLeft() - thumbRadius) / width : 0f;
        return min + Math.max(0f, Math.min(fraction, 1f)) * (max - min);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(toX(min), y, toX(max), y, paint);
        int accent = isEnabled() ? Color.rgb(0x30, 0x7F, 0xE0) : Color.GRAY;
        paint.setColor(accent);
        canvas.drawLine(toX(left), y, toX(right), y, paint);
        canvas.drawCircle(toX(left), y, thumbRadius, paint);
        canvas.drawCircle(toX(right), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float value = toValue(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is dragged; on a tie, the one on the side of the touch.
                float toLeft = Math.abs(event.getX() - toX(left));
                float toRight = Math.abs(event.getX() - toX(right));
                draggingLeft = toLeft < toRight || (toLeft == toRight && value < left);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through: the thumb moves to where the touch went down
            case MotionEvent.ACTION_MOVE:
                if (draggingLeft) {
                    update(Math.min(value, right), right, true);
                } else {
                    update(left, Math.max(value, left), true);
                }
                return true;
            default:
                return true;
        }
    }
}
