/*
 * Serializable holder of a track's totals and its up, down and flat figures, each with a sum,
 * ratio, elevation range and extreme value.
 */
package com.melvario.yomemory.common.book.ui.track;

import java.io.Serializable;

/**
 * Statistics of a track
 */
@SuppressWarnings("WeakerAccess")
public class TrackStatistics implements Serializable {

    public double distanceTotal = 0;

    public long timeBegin;

    public long timeEnd;

    public long timeSport = 0;

    /**
     * Started at -Double.MAX_VALUE, and down at Double.MAX_VALUE, so any finite value is at or
     * above the first and at or below the second.
     */
    public StatValue up = new StatValue(-Double.MAX_VALUE);

    public StatValue down = new StatValue(Double.MAX_VALUE);

    public StatValue flat = new StatValue(0);

    /**
     * Per-direction figures; extremeValue is the only field set by the constructor.
     */
    public static class StatValue implements Serializable {
        public long timestamp;
        public double sum = 0;
        public float ratio;
        public float elevationMin = 0;
        public float elevationMax = 0;
        public double extremeValue;

        public StatValue(final double extremeValue) {
            this.extremeValue = extremeValue;
        }
    }
}
