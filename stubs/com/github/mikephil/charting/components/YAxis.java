package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's y axis (MPAndroidChart is not served by the registry): an axis
 * on the left or the right of the chart.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency side;

    public YAxis(AxisDependency side) {
        this.side = side;
    }

    public AxisDependency getAxisDependency() {
        return side;
    }
}
