/*
 * A circular progress indicator. It draws a full ring in one colour, then an arc in a second
 * colour that sweeps clockwise from the three o'clock position in proportion to progress over max.
 * An optional label sits in the centre. Layout attributes set the colours, sizes, max, progress,
 * label and style, with theme colours and dp sizes as defaults. STROKE draws an outlined arc and
 * the label; FILL draws a filled sector and skips the label.
 */
package org.melvario.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import org.melvario.R;
import org.melvario.geom.DrawUtils;
import org.melvario.util.ObjectUtils;

public class RoundProgressBar extends View {

    private RectF arcBounds = new RectF();
    private Paint paint = new Paint();

    // 圆环的颜色
    private int roundColor;
    /**
     * Colour of the progress arc or sector.
     */
    private int roundProgressColor;

    // 中间的进度百分比
    private int textColor;
    private float textSize;
    @Nullable
    private String text;

    // 圆环的宽度
    private float roundWidth;

    // 最大进度
    private float max;
    /**
     * setProgress keeps this between 0 and max, but the value read from the layout attribute is
     * not clamped.
     */
    private float progress;

    // 是否显示中间的百分比
    private boolean textIsDisplayable;

    // 设置进度的风格，实心或者空心
    private Style style;

    /**
     * Colours fall back to the app's colorPrimaryDark and colorAccent, and an unknown style number
     * falls back to STROKE.
     */
    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
        Resources res = getResources();
        roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor
                , res.getColor(R.color.colorPrimaryDark));
        roundProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor
                , res.getColor(R.color.colorAccent));
        text = mTypedArray.getString(R.styleable.RoundProgressBar_text);
        textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor
                , res.getColor(R.color.colorAccent));
        textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, DrawUtils.dpToPx(12));
        roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, DrawUtils.dpToPx(3));
        max = mTypedArray.getFloat(R.styleable.RoundProgressBar_max, 100);
        progress = mTypedArray.getFloat(R.styleable.RoundProgressBar_progress, 0);
        textIsDisplayable = mTypedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
        style = Style.fromId(mTypedArray.getInt(R.styleable.RoundProgressBar_style, 0), Style.STROKE);
        mTypedArray.recycle();
    }

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both coordinates of the centre come from the width, after integer division; for example,
        // a width of 101 gives 50. In a view taller than wide, the ring therefore sits at the top.
        float centre = getWidth() / 2; //获取圆心的x坐标
        // The radius is pulled in by half the stroke so the ring's outer edge stays inside the
        // view. For example, a width of 100 and a ring width of 6 give a radius of 47.
        int radius = (int) (centre - roundWidth / 2); //圆环的半径

        paint.setColor(roundColor); //设置圆环的颜色
        paint.setStyle(Paint.Style.STROKE); //设置空心
        paint.setStrokeWidth(roundWidth); //设置圆环的宽度
        paint.setAntiAlias(true);  //消除锯齿
        canvas.drawCircle(centre, centre, radius, paint); //画出圆环

        // The label is drawn with the paint still in STROKE style from the ring, at zero width.
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD); //设置字体
        String _text;
        if (ObjectUtils.isEmpty(text)) {
            // Truncated toward zero; for example, progress 33.9 of 100 shows 33%.
            int percent = (int) (progress * 100 / max); //中间的进度百分比
            _text = percent + "%";
        } else {
            _text = text;
        }
        float textWidth = paint.measureText(_text);   //测量字体宽度，我们需要根据字体的宽度设置在圆环中间

        if (textIsDisplayable && !ObjectUtils.isEmpty(_text) && Style.STROKE == style) {
            // The baseline is placed half the text size below the centre.
            canvas.drawText(_text, centre - textWidth / 2, centre + textSize / 2, paint); //画出进度百分比
        }

        paint.setStrokeWidth(roundWidth); //设置圆环的宽度
        paint.setColor(roundProgressColor);  //设置进度的颜色
        // These bounds match the ring's circle, so the progress arc lies on top of the ring.
        arcBounds.left = centre - radius; //用于定义的圆弧的形状和大小的界限
        arcBounds.top = centre - radius;
        arcBounds.right = centre + radius;
        arcBounds.bottom = centre + radius;

        switch (style) {
            case STROKE: {
                paint.setStyle(Paint.Style.STROKE);
                // The sweep is the progress fraction of 360 degrees; for example, 25 of 100 sweeps
                // 90 degrees.
                canvas.drawArc(arcBounds, 0, progress * 360 / max, false, paint);  //根据进度画圆弧
                break;
            }
            case FILL: {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // useCenter true makes a pie sector, and zero progress draws nothing.
                if (progress != 0) {
                    canvas.drawArc(arcBounds, 0, progress * 360 / max, true, paint);  //根据进度画圆弧
                }
                break;
            }
            default:
        }
    }

    /**
     * The max and progress accessors are synchronized, and setProgress redraws with
     * postInvalidate. onDraw reads the same fields without the lock.
     */
    public synchronized float getMax() {
        return max;
    }

    /**
     * Does not adjust progress or redraw.
     */
    public synchronized void setMax(float max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    public synchronized float getProgress() {
        return progress;
    }

    /**
     * Values above max are stored as max, so 150 with max 100 stores 100; negative values throw.
     */
    public synchronized void setProgress(float progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > max) {
            this.progress = max;
            postInvalidate();
        } else {

            this.progress = progress;
            postInvalidate();
        }
    }

    @Nullable
    public String getText() {
        return text;
    }

    /**
     * Setting null or an empty string switches the label back to the percentage.
     */
    public void setText(@Nullable String text) {
        this.text = text;
        postInvalidate();
    }

    public int getRoundColor() {
        return roundColor;
    }

    /**
     * This setter and the colour, size and width setters below do not invalidate, so a change
     * shows at the next redraw.
     */
    public void setRoundColor(int roundColor) {
        this.roundColor = roundColor;
    }

    public int getRoundProgressColor() {
        return roundProgressColor;
    }

    public void setRoundProgressColor(int roundProgressColor) {
        this.roundProgressColor = roundProgressColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    @SuppressWarnings("unused")
    public enum Style {
        STROKE(0),
        FILL(1);

        private final int id;

        Style(int id) {
            this.id = id;
        }

        public static Style fromId(int idx, @NonNull Style dv) {
            for (Style s : values()) {
                if (s.id == idx) return s;
            }
            return dv;
        }
    }
}
