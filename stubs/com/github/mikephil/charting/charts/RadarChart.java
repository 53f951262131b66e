package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

/**
 * Stand-in for MPAndroidChart's radar chart (MPAndroidChart is not served by the registry): one
 * spoke per entry, starting at the top and going clockwise, an outer web of spoke lines and an
 * inner web of one ring per y label, and each data set as a polygon, filled where the set asks.
 * The x axis labels each spoke by its index; the y axis spans from its minimum (else 0) to its
 * maximum (else the largest value), and its labels go up the first spoke.
 */
public class RadarChart extends Chart<RadarData> {

    private final YAxis yAxis = new YAxis(YAxis.AxisDependency.LEFT);
    private float webLineWidth = 1.5f;
    private int webColor = Color.rgb(122, 122, 122);
    private float webLineWidthInner = 0.75f;
    private int webColorInner = Color.rgb(122, 122, 122);
    private int webAlpha = 150;

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getYAxis() {
        return yAxis;
    }

    /** In dp. */
    public void setWebLineWidth(float width) {
        webLineWidth = width;
    }

    public void setWebColor(int color) {
        webColor = color;
    }

    /** In dp. */
    public void setWebLineWidthInner(float width) {
        webLineWidthInner = width;
    }

    public void setWebColorInner(int color) {
        webColorInner = color;
    }

    public void setWebAlpha(int alpha) {
        webAlpha = alpha;
    }

    @Override
    protected void drawChart(Canvas canvas, float top, float bottom) {
        // Spokes start at the top and keep that place, since nothing here rotates the chart, by
        // touch or by a setting, as the library's radar chart can.
        int spokes = 0;
        for (IRadarDataSet set : data.getDataSets()) {
            spokes = Math.max(spokes, set.getEntryCount());
        }
        float labelSpace = xAxis.isDrawLabelsEnabled() ? dp(xAxis.getTextSize()) * 2 + dp(xAxis.getXOffset()) : 0;
        float cx = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
        float cy = (top + bottom) / 2f;
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), bottom - top) / 2f - labelSpace;
        if (spokes == 0 || radius <= 0) {
            return;
        }
        float[] extent = data.getExtent();
        float min = yAxis.resolveMinimum(Math.min(0f, extent[2]));
        float max = yAxis.resolveMaximum(extent[3]);
        float range = max > min ? max - min : 1f;

        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(webLineWidth));
        paint.setColor(webColor);
        paint.setAlpha(webAlpha);
        for (int i = 0; i < spokes; i++) {
            canvas.drawLine(cx, cy, x(cx, radius, i, spokes), y(cy, radius, i, spokes), paint);
        }
        int rings = yAxis.getLabelCount() - 1;
        paint.setStrokeWidth(dp(webLineWidthInner));
        paint.setColor(webColorInner);
        paint.setAlpha(webAlpha);
        for (int r = 1; r <= rings; r++) {
            canvas.drawPath(polygon(cx, cy, spokes, spokes, radius * r / rings, null, 0, 0), paint);
        }

        for (IRadarDataSet set : data.getDataSets()) {
            Path shape = polygon(cx, cy, set.getEntryCount(), spokes, radius, set, min, range);
            if (set.isDrawFilledEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(shape, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(shape, paint);
            if (set.isDrawValuesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(dp(set.getValueTextSize()));
                paint.setTextAlign(Paint.Align.CENTER);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    float r = radius * (set.getEntryForIndex(i).getY() - min) / range;
                    // Values are formatted by the y axis here rather than by each data set's own
                    // value formatter, as in the library.
                    canvas.drawText(yAxis.getFormattedLabel(set.getEntryForIndex(i).getY()),
                            x(cx, r, i, spokes), y(cy, r, i, spokes) - dp(4), paint);
                }
            }
        }

        paint.setStyle(Paint.Style.FILL);
        if (xAxis.isDrawLabelsEnabled()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(dp(xAxis.getTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            float r = radius + dp(xAxis.getXOffset()) + dp(xAxis.getTextSize()) / 2;
            for (int i = 0; i < spokes; i++) {
                canvas.drawText(xAxis.getFormattedLabel(i), x(cx, r, i, spokes),
                        y(cy, r, i, spokes) + dp(xAxis.getTextSize()) / 3 + dp(xAxis.getYOffset()), paint);
            }
        }
        if (yAxis.isDrawLabelsEnabled()) {
            paint.setColor(yAxis.getTextColor());
            paint.setTextSize(dp(yAxis.getTextSize()));
            paint.setTextAlign(Paint.Align.LEFT);
            for (int r = 0; r <= rings; r++) {
                canvas.drawText(yAxis.getFormattedLabel(min + range * r / rings),
                        cx + dp(yAxis.getXOffset()), cy - radius * r / rings, paint);
            }
        }
    }

    /** A closed path through the spokes, at the entries' values or, without a set, at one radius. */
    private Path polygon(float cx, float cy, int count, int spokes, float radius, IRadarDataSet set,
                         float min, float range) {
        Path path = new Path();
        for (int i = 0; i < count; i++) {
            float r = set == null ? radius : radius * (set.getEntryForIndex(i).getY() - min) / range;
            if (i == 0) {
                path.moveTo(x(cx, r, i, spokes), y(cy, r, i, spokes));
            } else {
                path.lineTo(x(cx, r, i, spokes), y(cy, r, i, spokes));
            }
        }
        path.close();
        return path;
    }

    private static float x(float cx, float r, int i, int spokes) {
        return cx + r * (float) Math.sin(2 * Math.PI * i / spokes);
    }

    private static float y(float cy, float r, int i, int spokes) {
        return cy - r * (float) Math.cos(2 * Math.PI * i / spokes);
    }
}
