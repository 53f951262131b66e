package org.osmdroid.views.overlay.b;

import android.graphics.Canvas;

import org.osmdroid.util.i;

/**
 * Aggregates a {@link b_2} instance and a {@link a_2} typed object:
 * <ul>
 * <li>delegates {@link i} to the aggregated {@link b_2};</li>
 * <li>lets the aggregated {@link a_2} draw each element of the aggregated {@link b_2}'s list of items.</li>
 * </ul>
 */
public class c_2 implements i {

    private b_2 a;
    private a_2 b;

    public void a(final Canvas canvas) {
        // Items are drawn in list order. Each one is wrapped in a_2's save and restore, so no
        // transform carries over from one item to the next.
        for (final d item : a.c()) {
            b.a(canvas, item);
        }
    }

    @Override
    public void a() {
        a.a();
    }

    @Override
    public void a(final long now, final long period) {
        a.a(now, period);
    }

    @Override
    public void b() {
        a.b();
    }

    public void a(final double[] angles) {
        a.a(angles);
    }
}
