/*
 * Tests float positions against an integer min and max, leaving the range and the scrolling to
 * subclasses.
 */
package com.melvario.yomemory.common.ui;

import android.support.annotation.NonNull;

import org.melvario.model.Pair;

public abstract class RangeChecker {
    public final boolean isBeforeMax(final float position) {
        // Rounds up first: with max 4, position 3.2 becomes 4 and is not before max.
        return Math.ceil(position) < getRange().getSecond();
    }

    public final boolean isAfterMin(final float position) {
        return Math.floor(position) > getRange().getFirst();
    }

    /**
     * @return min and max of the range
     */
    @NonNull
    public abstract Pair<Integer, Integer> getRange();

    protected abstract void scrollTo(float position, int duration);
}
