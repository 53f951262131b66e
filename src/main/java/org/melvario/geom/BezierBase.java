/*
 * Curve segment types sharing start and end points. The placeholder and seed forms start both
 * points at the origin, with the seed adding a settable control point, while Bezier carries two
 * control points.
 */
package org.melvario.geom;

import android.graphics.PointF;

public abstract class BezierBase {
    public final PointF start;
    public final PointF end;

    BezierBase(Range2D<Float> startX, Range2D<Float> endX) {
        // Each range becomes one point, with its min as x and its max as y; a null range gives (0,
        // 0).
        this.start = startX == null ? new PointF() : new PointF(startX.getMin(), startX.getMax());
        this.end = endX == null ? new PointF() : new PointF(endX.getMin(), endX.getMax());
    }

    public float getStartX() {
        return start.x;
    }

    public float getEndX() {
        return end.x;
    }

    public static class BezierPlaceholder extends BezierBase {

        protected BezierPlaceholder() {
            super(null, null);
        }
    }

    public static class BezierSeed extends BezierBase {
        public PointF control;

        protected BezierSeed() {
            super(null, null);
        }
    }

    public static class Bezier extends BezierBase {
        public final PointF startControl;
        public final PointF endControl;

        public Bezier(Range2D<Float> startX, Range2D<Float> endX,
                      PointF startControl, PointF endControl) {
            super(startX, endX);
            // Control points are kept as passed rather than copied, so later changes to them show
            // through.
            this.startControl = startControl;
            this.endControl = endControl;
        }
    }
}
