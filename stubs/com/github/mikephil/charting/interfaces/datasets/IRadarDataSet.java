package com.github.mikephil.charting.interfaces.datasets;

/**
 * Stand-in for MPAndroidChart's radar data set interface (MPAndroidChart is not served by the
 * registry): a data set drawn as a polygon over the radar's spokes.
 */
public interface IRadarDataSet extends IDataSet {
}
