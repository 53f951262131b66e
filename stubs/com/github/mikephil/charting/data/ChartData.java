package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's chart data (MPAndroidChart is not served by the registry): the
 * data sets of one chart, the value settings that apply to all of them, and the extent of their
 * entries.
 */
public abstract class ChartData<T extends IDataSet> {

    private final List<T> dataSets;

    public ChartData(List<T> dataSets) {
        this.dataSets = dataSets == null ? new ArrayList<T>() : dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public void setDrawValues(boolean enabled) {
        for (T set : dataSets) {
            set.setDrawValues(enabled);
        }
    }

    public void setValueTextSize(float size) {
        for (T set : dataSets) {
            set.setValueTextSize(size);
        }
    }

    public void setValueTextColor(int color) {
        for (T set : dataSets) {
            set.setValueTextColor(color);
        }
    }

    /**
     * {xMin, xMax, yMin, yMax} over every entry, or null when there is none.
     */
    public float[] getExtent() {
        float[] extent = null;
        for (T set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (extent == null) {
                    extent = new float[]{e.getX(), e.getX(), e.getY(), e.getY()};
                } else {
                    extent[0] = Math.min(extent[0], e.getX());
                    extent[1] = Math.max(extent[1], e.getX());
                    extent[2] = Math.min(extent[2], e.getY());
                    extent[3] = Math.max(extent[3], e.getY());
                }
            }
        }
        return extent;
    }
}
