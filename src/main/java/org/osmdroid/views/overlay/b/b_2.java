package org.osmdroid.views.overlay.b;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.PointAccepter;
import org.osmdroid.util.PointL;
import org.osmdroid.views.overlay.milestones.MilestoneStep;

public abstract class b_2 implements PointAccepter {

    private List<MilestoneStep> a = new ArrayList<>();
    private PointL b = new PointL();
    private boolean c;
    private double[] d;

    public List<MilestoneStep> c() {
        return a;
    }

    public void a(final double[] angles) {
        this.d = angles;
    }

    /**
     * Clears the list of items and marks the next call of {@link #add(long, long)} as the first one.
     */
    @Override
    public void init() {
        a.clear();
        c = true;
    }

    /**
     * On the first call only stores the values; otherwise calls {@link #a(long, long, long, long)} with the previously
     * stored values and the new ones, then stores the new ones.
     *
     * @see #a(long, long, long, long)
     */
    @Override
    public void add(final long now, final long period) {
        // c is set by init(), so the first call after a reset has no earlier pair and only records
        // this one.
        if (c) {
            c = false;
            b.set(now, period);
        } else {
            // The stored pair must be read before b.set overwrites it. Swapping these two lines
            // would hand the subclass identical old and new values.
            a(b.x, b.y, now, period);
            b.set(now, period);
        }
    }

    /**
     * Subclasses implement their own behavior from the previously stored pair of values and the current one.
     *
     * @param time1   the previously stored first value
     * @param period1 the previously stored second value
     * @param time2   the current first value
     * @param period2 the current second value
     */
    protected abstract void a(long time1, long period1, long time2, long period2);

    @Override
    public void end() {

    }
}
