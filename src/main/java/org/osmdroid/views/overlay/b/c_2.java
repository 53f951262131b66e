package org.osmdroid.views.overlay.b;

import android.graphics.Canvas;

import org.osmdroid.util.PointAccepter;
import org.osmdroid.views.overlay.milestones.MilestoneStep;

/**
 * Aggregates a {@link b_2} instance and a {@link a_2} typed object:
 * <ul>
 * <li>delegates {@link PointAccepter} to the aggregated {@link b_2};</li>
 * <li>lets the aggregated {@link a_2} draw each element of the aggregated {@link b_2}'s list of items.</li>
 * </ul>
 */
public class c_2 implements PointAccepter {

    private b_2 a;
    private a_2 b;

    public c_2(final b_2 a, final a_2 b) {
        this.a = a;
        this.b = b;
    }

    public void a(final Canvas canvas) {
        // Items are drawn in list order. Each one is wrapped in a_2's save and restore, so no
        // transform carries over from one item to the next.
        for (final MilestoneStep item : a.c()) {
            b.a(canvas, item);
        }
    }

    @Override
    public void init() {
        a.init();
    }

    @Override
    public void add(final long now, final long period) {
        a.add(now, period);
    }

    @Override
    public void end() {
        a.end();
    }

    public void a(final double[] angles) {
        a.a(angles);
    }
}
