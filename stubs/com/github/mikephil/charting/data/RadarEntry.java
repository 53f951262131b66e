package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's radar value (MPAndroidChart is not served by the registry): the
 * value of one spoke; the spoke is the entry's place in its set.
 */
public class RadarEntry extends Entry {

    public RadarEntry(float value) {
        super(0f, value);
    }

    public float getValue() {
        return getY();
    }
}
