package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart's point of doubles (MPAndroidChart is not served by the registry):
 * a chart value or a pixel position.
 */
public class MPPointD {
    public double x;
    public double y;

    public MPPointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
