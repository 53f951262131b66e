package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's x axis (MPAndroidChart is not served by the registry): an axis
 * and the side of the chart its labels go on.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
