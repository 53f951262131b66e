package com.github.mikephil.charting.interfaces.datasets;

/**
 * Stand-in for MPAndroidChart's line data set interface (MPAndroidChart is not served by the
 * registry): a data set drawn as a line, with a circle on each point if asked.
 */
public interface ILineDataSet extends IDataSet {
    boolean isDrawCirclesEnabled();

    int getCircleColor();

    float getCircleRadius();

    boolean isDrawCircleHoleEnabled();
}
