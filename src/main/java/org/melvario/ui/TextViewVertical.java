/*
 * Draws a string in vertical columns, one character per cell, running top to bottom with columns
 * filled from right to left. The view sets its own width to the number of columns. getTextInfo
 * sets the text size, derives the column width and character height from the font, and counts
 * columns with the same walk drawText uses. It then measures and lays the view out at that width
 * and crops the background bitmap to match. onMeasure takes the height from the spec, runs
 * getTextInfo on the first pass, and sends message 1 to an optional Handler when the last seen
 * width changes.
 */
package org.melvario.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class TextViewVertical extends View {
    /**
     * Read when the fields are initialised, after View's constructor has applied any background
     * from the layout. Only a BitmapDrawable background enables cropping, and a background set
     * later is not seen.
     */
    BitmapDrawable background = this.getBackground() instanceof BitmapDrawable ? (BitmapDrawable) this.getBackground() : null;
    private Matrix matrix;
    private Bitmap textBitmap;
    private int drawX = 0;
    private int drawY = 0;
    private int totalWidth = 0;
    private int viewHeight = 0;
    private int charHeight = 0;
    private float textSize = 24f;
    private int lineCount = 0;
    /**
     * Column width in pixels. A value of 0 means getTextInfo derives it from the font, and the
     * derived value is then kept.
     */
    private int lineWidth = 0;
    private int textLength = 0;
    private Paint textPaint;
    private int lastWidth = 0;
    private String text = "";
    private Handler handler = null;

    public TextViewVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        try {
            textSize = Float.parseFloat(attrs.getAttributeValue(null, "textSize"));
        } catch (Exception e) {
        }
    }

    public TextViewVertical(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        matrix = new Matrix();
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
    }

    /**
     * Before the first measure viewHeight is 0, so column layout waits for onMeasure.
     */
    public final void setText(String text) {
        this.text = text;
        textLength = text.length();
        if (viewHeight > 0)
            getTextInfo();
    }

    public final void setTextSize(float s) {
        if (s != textPaint.getTextSize()) {
            textSize = s;
            if (viewHeight > 0)
                getTextInfo();
        }
    }

    public final void setTextColor(int clr) {
        textPaint.setColor(clr);
    }

    public void setTypeface(Typeface font) {
        if (textPaint.getTypeface() != font) {
            textPaint.setTypeface(font);
        }
    }

    public void setLineWidth(int width) {
        lineWidth = width;
    }

    public int getTextWidth() {
        return totalWidth;
    }

    public void setHandler(Handler h) {
        handler = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (background != null && textBitmap != null) {
            canvas.drawBitmap(textBitmap, matrix, textPaint);
        }
        drawText(canvas, text);
    }

    /**
     * Starts at the rightmost column, totalWidth - lineWidth, and moves left one lineWidth per
     * column. drawY is the baseline: with viewHeight 100 and charHeight 30, baselines fall at 30,
     * 60 and 90, and the fourth character, at 120, moves to the next column.
     */
    private void drawText(Canvas canvas, String text) {
        drawY = 0;
        drawX = totalWidth - lineWidth;
        for (int i = 0; i < textLength; i++) {
            char c = text.charAt(i);
            // A newline starts a new column. A character that would pass the bottom of a column
            // that already holds one also starts one, and i-- retries that character there.
            if (c == '\n') {
                drawX -= lineWidth;
                drawY = 0;
            } else {
                drawY += charHeight;
                if (drawY > viewHeight && drawY > charHeight) {
                    drawX -= lineWidth;
                    i--;
                    drawY = 0;
                } else
                    canvas.drawText(String.valueOf(c), drawX, drawY, textPaint);
            }
        }
    }

    private void getTextInfo() {
        textPaint.setTextSize(textSize);

        // The column width is one reference character's width plus 10% and 2 px, rounded up; for
        // example, a 20 px glyph gives 24.
        if (lineWidth == 0) {
            float widths[] = new float[1];
            String text = "正";
            textPaint.getTextWidths(text, widths);
            lineWidth = (int) Math.ceil(widths[0] * 1.1 + 2);
        }

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Height from top to descent, rounded up, then cut to 90% and truncated. For example, 26.3
        // rounds up to 27, times 0.9 is 24.3, which gives 24.
        charHeight = (int) (Math.ceil(fm.descent - fm.top) * 0.9);

        lineCount = 0;
        int height = 0;
        // Counts columns by the same walk as drawText: a newline or an overflow starts one, and
        // the last character and the final step each add one. Empty text still yields one column.
        for (int i = 0; i < textLength; i++) {
            if (text.charAt(i) == '\n') {
                lineCount += 1;
                height = 0;
            } else {
                height += charHeight;
                if (height > viewHeight && height > charHeight) {
                    lineCount += 1;
                    height = 0;
                    i -= 1;
                } else if (i == textLength - 1)
                    lineCount += 1;
            }
        }
        lineCount += 1;

        // Calling measure and layout here resizes the view at once, keeping its left edge, top and
        // bottom.
        totalWidth = lineWidth * lineCount;
        measure(MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getLeft() + totalWidth, getBottom());
        cutTextBitmap();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is ignored, and the width is always totalWidth.
        int height = computeHeight(heightMeasureSpec);

        if (totalWidth == 0) {
            getTextInfo();
        }
        setMeasuredDimension(totalWidth, height);

        // getWidth() is the size from the last layout, not the width just measured.
        if (lastWidth != getWidth()) {
            lastWidth = getWidth();
            if (handler != null)
                handler.sendEmptyMessage(1);
        }
    }

    /**
     * AT_MOST and EXACTLY both take the spec size, and UNSPECIFIED falls back to 500 px. The
     * height is stored, and the background is cropped again to match.
     */
    private int computeHeight(int heightMeasureSpec) {
        int result = 500;
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);

        if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        viewHeight = result;
        cutTextBitmap();
        return result;
    }

    /**
     * Crops the top-left of the background to the text area, clamped to the bitmap's size. For
     * example, text 120 wide in a view 300 tall over a 200×200 bitmap gives a 120×200 crop. Zero
     * sizes keep the previous crop.
     */
    private void cutTextBitmap() {
        if (background == null)
            return;
        Bitmap src = background.getBitmap();
        int w = Math.min(totalWidth, src.getWidth());
        int h = Math.min(viewHeight, src.getHeight());
        if (w > 0 && h > 0)
            textBitmap = Bitmap.createBitmap(src, 0, 0, w, h);
    }
}
