/*
 * Draws outlined text by stacking two text views. A private inner TextView, built from the same
 * attributes, paints the text in stroke style with the stroke colour and width. This view then
 * paints its normal fill over it. The inner view follows this view's text through a text watcher
 * and a check in onMeasure. It also gets the same layout params, measure specs and bounds, so both
 * runs of glyphs line up.
 */
package org.melvario.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import org.melvario.R;
import org.melvario.util.ObjectUtils;

public class StrokeTextView extends AppCompatTextView {

    private float strokeWidth;
    private int strokeColor;

    /**
     * Never attached to a parent; this view's callbacks measure, lay out and draw it directly.
     */
    private final TextView innerView;

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        innerView = new TextView(context, attrs);
        initStroke(context, attrs);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        innerView = new TextView(context, attrs, defStyleAttr);
        initStroke(context, attrs);
    }

    private void initStroke(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
        // The default of 6 is used as a pixel value.
        strokeWidth = typedArray.getDimension(R.styleable.StrokeTextView_strokeWidth, 6);
        strokeColor = typedArray.getColor(R.styleable.StrokeTextView_strokeColor, Color.WHITE);
        typedArray.recycle();

        //描边效果
        TextPaint paint = innerView.getPaint();
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        innerView.setTextColor(strokeColor);
        // Gravity is copied only here, so later setGravity calls on this view do not reach the
        // inner view.
        innerView.setGravity(getGravity());

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                innerView.setText(s);
            }
        });
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        innerView.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        CharSequence oText = innerView.getText();
        CharSequence nText = getText();
        // Catches text the watcher missed, such as text set by the super constructor before the
        // watcher was added.
        if (!ObjectUtils.equalsSafe(oText, nText)) {
            innerView.setText(nText);
            postInvalidate();
        }
        innerView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the size from these bounds matters, because draw() paints from the canvas origin,
        // which is this view's own origin.
        innerView.layout(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline is drawn first and the fill on top, so the fill covers the inner half of
        // each stroke.
        innerView.draw(canvas);
        super.onDraw(canvas);
    }

}
