package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's data point (MPAndroidChart is not served by the registry): an x
 * and a y value.
 */
public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
