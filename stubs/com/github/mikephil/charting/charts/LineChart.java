package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointD;

/**
 * Stand-in for MPAndroidChart's line chart (MPAndroidChart is not served by the registry): draws
 * each data set as a line over x and y axes with their grid lines and labels, filled below and
 * with circles and values where the set asks. The x range follows the data; the y range follows
 * the data unless the left axis sets a minimum or maximum. With touch on, two fingers zoom the x
 * range (scale and pinch zoom) and one finger moves a zoomed chart (drag).
 */
public class LineChart extends Chart<LineData> {

    private static final float MAX_ZOOM = 20f;

    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final RectF content = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private boolean drawGridBackground = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private float zoom = 1f;
    /** Pixels the zoomed x range is moved by; from (1 - zoom) * width to 0. */
    private float pan;
    private float lastX;
    private float xMin;
    private float xMax = 1f;
    private float yMin;
    private float yMax = 1f;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Only the x range zooms, whatever setPinchZoom says, whereas in the library pinch
                // zoom scales both axes together and scaling alone can zoom x and y separately.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                float focus = detector.getFocusX() - content.left;
                zoom *= factor;
                pan = focus - (focus - pan) * factor;
                clampPan();
                invalidate();
                return true;
            }
        });
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    @Override
    public void notifyDataSetChanged() {
        if (data != null && data.getExtent() != null) {
            takeRange();
        }
        super.notifyDataSetChanged();
    }

    /** The chart values at a point of the view; one y axis serves both sides. */
    public MPPointD getValuesByTouchPoint(float x, float y, YAxis.AxisDependency axis) {
        double fx = (x - content.left - pan) / (content.width() * zoom);
        double fy = (content.bottom - y) / content.height();
        return new MPPointD(xMin + fx * (xMax - xMin), yMin + fy * (yMax - yMin));
    }

    /** The point of the view that shows the chart values; one y axis serves both sides. */
    public MPPointD getPixelForValues(float x, float y, YAxis.AxisDependency axis) {
        return new MPPointD(toPixelX(x), toPixelY(y));
    }

    private float toPixelX(float x) {
        return content.left + pan + (x - xMin) / (xMax - xMin) * content.width() * zoom;
    }

    private float toPixelY(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    private void clampPan() {
        pan = Math.max((1 - zoom) * content.width(), Math.min(pan, 0));
    }

    @Override
    protected void drawChart(Canvas canvas, float top, float bottom) {
        takeRange();
        float textHeight = dp(xAxis.getTextSize()) * 1.3f + dp(xAxis.getYOffset());
        boolean xAtBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float left = getPaddingLeft() + labelSpace(axisLeft);
        float right = getWidth() - getPaddingRight() - labelSpace(axisRight);
        content.set(left, top + (xAxis.isDrawLabelsEnabled() && !xAtBottom ? textHeight : dp(4)),
                right, bottom - (xAxis.isDrawLabelsEnabled() && xAtBottom ? textHeight : dp(4)));
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }
        clampPan();
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawXAxis(canvas, xAtBottom);
        drawYAxis(canvas, axisLeft, true);
        drawYAxis(canvas, axisRight, false);
        canvas.save();
        canvas.clipRect(content);
        for (ILineDataSet set : data.getDataSets()) {
            drawDataSet(canvas, set);
        }
        canvas.restore();
    }

    /** Also taken on each draw, since entries may change without a notify. */
    private void takeRange() {
        float[] extent = data.getExtent();
        xMin = extent[0];
        xMax = extent[1] > extent[0] ? extent[1] : extent[0] + 1f;
        // Only the left axis sets the y range, so a minimum or maximum set on the right axis has
        // no effect here, unlike the library, where each side keeps its own range.
        yMin = axisLeft.resolveMinimum(extent[2]);
        yMax = Math.max(axisLeft.resolveMaximum(extent[3]), yMin + 1e-3f);
    }

    private float labelSpace(YAxis axis) {
        if (!axis.isDrawLabelsEnabled()) {
            return dp(4);
        }
        paint.setTextSize(dp(axis.getTextSize()));
        float widest = Math.max(paint.measureText(axis.getFormattedLabel(yMin)),
                paint.measureText(axis.getFormattedLabel(yMax)));
        return widest + dp(axis.getXOffset()) * 2;
    }

    private void setLinePaint(AxisBase axis, boolean grid) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(grid ? 0.5f : 1f));
        // Grid lines are always light grey and half a dp wide here, whereas the library takes each
        // axis's own grid colour and width.
        paint.setColor(grid ? Color.LTGRAY : axis.getAxisLineColor());
        float[] dash = axis.getGridDash();
        paint.setPathEffect(grid && dash != null
                ? new DashPathEffect(new float[]{dp(dash[0]), dp(dash[1])}, dp(dash[2])) : null);
    }

    private void setLabelPaint(AxisBase axis, Paint.Align align) {
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(axis.getTextColor());
        paint.setTextSize(dp(axis.getTextSize()));
        paint.setTextAlign(align);
    }

    private void drawXAxis(Canvas canvas, boolean atBottom) {
        int count = xAxis.getLabelCount();
        // The labels show the visible part of the range.
        float from = (float) getValuesByTouchPoint(content.left, 0, YAxis.AxisDependency.LEFT).x;
        float to = (float) getValuesByTouchPoint(content.right, 0, YAxis.AxisDependency.LEFT).x;
        for (int i = 0; i < count; i++) {
            // Labels fall at evenly split values across the visible range rather than at the
            // rounded steps the library picks.
            float value = from + (to - from) * i / (count - 1);
            float x = content.left + content.width() * i / (count - 1);
            if (xAxis.isDrawGridLinesEnabled()) {
                setLinePaint(xAxis, true);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                setLabelPaint(xAxis, i == 0 ? Paint.Align.LEFT : i == count - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
                float y = atBottom ? content.bottom + dp(xAxis.getYOffset()) + dp(xAxis.getTextSize())
                        : content.top - dp(xAxis.getYOffset());
                canvas.drawText(xAxis.getFormattedLabel(value), x, y, paint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            setLinePaint(xAxis, false);
            float y = atBottom ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean leftSide) {
        int count = axis.getLabelCount();
        for (int i = 0; i < count; i++) {
            // The y labels likewise split yMin to yMax evenly instead of using the library's
            // rounded steps.
            float value = yMin + (yMax - yMin) * i / (count - 1);
            float y = toPixelY(value);
            if (axis.isDrawGridLinesEnabled()) {
                setLinePaint(axis, true);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (axis.isDrawLabelsEnabled()) {
                setLabelPaint(axis, leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
                float x = leftSide ? content.left - dp(axis.getXOffset()) : content.right + dp(axis.getXOffset());
                canvas.drawText(axis.getFormattedLabel(value), x, y + dp(axis.getTextSize()) / 3, paint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            setLinePaint(axis, false);
            float x = leftSide ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        int count = set.getEntryCount();
        if (count == 0) {
            return;
        }
        Path line = new Path();
        // Only straight segments are drawn; the library can also draw cubic or stepped lines as
        // the set's mode asks.
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) {
                line.moveTo(toPixelX(e.getX()), toPixelY(e.getY()));
            } else {
                line.lineTo(toPixelX(e.getX()), toPixelY(e.getY()));
            }
        }
        paint.setPathEffect(null);
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            // The fill always reaches the bottom of the content, whereas the library's fill
            // formatter picks the line to fill to, which by default is zero when the data has
            // values on both sides of it.
            fill.lineTo(toPixelX(set.getEntryForIndex(count - 1).getX()), content.bottom);
            fill.lineTo(toPixelX(set.getEntryForIndex(0).getX()), content.bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(line, paint);
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = toPixelX(e.getX());
            float y = toPixelY(e.getY());
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, dp(set.getCircleRadius()), paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, dp(set.getCircleRadius()) / 2, paint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(dp(set.getValueTextSize()));
                paint.setTextAlign(Paint.Align.CENTER);
                // Values are formatted by the left axis here rather than by the data set's own
                // value formatter, as in the library.
                canvas.drawText(axisLeft.getFormattedLabel(e.getY()), x, y - dp(5), paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return false;
        }
        if (scaleEnabled || pinchZoom) {
            scaleDetector.onTouchEvent(event);
        }
        // Taps neither highlight entries nor zoom on double-tap here, and a drag stops when the
        // finger lifts, with no fling, unlike the library's defaults.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragEnabled && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    pan += event.getX() - lastX;
                    clampPan();
                    invalidate();
                }
                lastX = event.getX();
                break;
            default:
                break;
        }
        return true;
    }
}
