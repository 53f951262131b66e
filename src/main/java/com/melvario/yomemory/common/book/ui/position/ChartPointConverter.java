/*
 * Converts between pixel touch points and data values on a LineChart, in both directions, always
 * measured against the left Y axis.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.graphics.PointF;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.MPPointD;

/**
 * chart point converter
 *
 */
public class ChartPointConverter {
    private final LineChart chart;

    public ChartPointConverter(LineChart chart) {this.chart = chart;}

    public PointF getChartValue(float pixelX, float pixelY) {
        // MPPointD holds doubles, and both results are narrowed to float for PointF, so very large
        // or very precise values lose precision.
        MPPointD v = chart.getValuesByTouchPoint(pixelX, pixelY, YAxis.AxisDependency.LEFT);
        return new PointF((float) v.x, (float) v.y);
    }

    public PointF getChartPixel(float valX, float valY) {
        MPPointD v = chart.getPixelForValues(valX, valY, YAxis.AxisDependency.LEFT);
        return new PointF((float) v.x, (float) v.y);
    }
}
