/*
 * Evaluates points on straight, quadratic and cubic Bézier segments, and turns an ordered point
 * list into a chain of cubic segments. toBezierCurves walks neighbouring point pairs and asks
 * computeControlPoints for the two handles of each segment. Each point's getMin is read as x and
 * its getMax as y.
 */
package org.melvario.geom;

import android.graphics.PointF;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.Pair;

public class BezierUtils {

    /**
     * The formula is chosen by the curve's runtime class. A BezierSeed uses its single control
     * point and a Bezier uses its two; any other curve falls back to linear interpolation, so t =
     * 0 gives start and t = 1 gives end.
     */
    public static PointF pointOnCurve(BezierBase curve, double t) {
        if (BezierBase.BezierSeed.class.isInstance(curve)) {
            BezierBase.BezierSeed seed = (BezierBase.BezierSeed) curve;
            return quadraticPoint(curve.start, curve.end, seed.control, t);
        } else if (BezierBase.Bezier.class.isInstance(curve)) {
            BezierBase.Bezier seed = (BezierBase.Bezier) curve;
            return cubicPoint(curve.start, curve.end, seed.startControl, seed.endControl, t);
        } else {
            return new PointF((float) (curve.start.x + (curve.end.x - curve.start.x) * t), (float) (curve.start.y + (curve.end.y - curve.start.y) * t));
        }
    }

    public static PointF quadraticPoint(PointF start, PointF end, PointF control, double t) {
        PointF ret = new PointF();
        // The Bernstein weights (1-t)², 2t(1-t) and t² sum to 1. At t = 0.5, with start x 0,
        // control x 10 and end x 20, this gives 0 + 5 + 5 = 10.
        ret.x = (float) (((1 - t) * (1 - t) * start.x) + (2 * t * (1 - t) * control.x) + (t * t * end.x));
        ret.y = (float) (((1 - t) * (1 - t) * start.y) + (2 * t * (1 - t) * control.y) + (t * t * end.y));
        return ret;
    }

    public static PointF cubicPoint(PointF start, PointF end, PointF control1, PointF control2, double t) {
        PointF ret = new PointF();
        // The cubic weights (1-t)³, 3t(1-t)², 3t²(1-t) and t³ become 1/8, 3/8, 3/8 and 1/8 at t =
        // 0.5.
        ret.x = (float) ((1 - t) * (1 - t) * (1 - t) * start.x + 3 * t * (1 - t) * (1 - t) * control1.x + 3 * t * t * (1 - t) * control2.x + t * t * t * end.x);
        ret.y = (float) ((1 - t) * (1 - t) * (1 - t) * start.y + 3 * t * (1 - t) * (1 - t) * control1.y + 3 * t * t * (1 - t) * control2.y + t * t * t * end.y);
        return ret;
    }

    public static <T extends Range2D<Float>> List<BezierBase> toBezierCurves(@NonNull List<T> points, float smoothingTensionStart, float smoothingTensionEnd) {
        List<BezierBase> curves = new ArrayList<>();
        // There is one segment per neighbouring pair, so n points give n - 1 curves, and zero or
        // one point gives an empty list.
        for (int i = 1; i < points.size(); ++i) {
            Range2D<Float> point = points.get(i);
            Pair<PointF, PointF> seconds = computeControlPoints(points, i - 1, smoothingTensionStart, smoothingTensionEnd);
            curves.add(new BezierBase.Bezier(points.get(i - 1), point, seconds.getFirst(), seconds.getSecond()));
        }
        return curves;
    }

    public static <T extends Range2D<Float>> Pair<PointF, PointF> computeControlPoints(List<T> points, int index, float smoothingTensionStart, float smoothingTensionEnd) {
        // A negative tension selects the default of 0.25. A tension of zero is kept and puts each
        // handle on its own point.
        if (smoothingTensionStart < 0) {
            smoothingTensionStart = 0.25f;
        }
        if (smoothingTensionEnd < 0) {
            smoothingTensionEnd = 0.25f;
        }

        float controlX1;
        float controlY1;
        // The first handle leaves point index along the direction from the previous point to the
        // next one, scaled by the tension. The first segment has no previous point, so it uses the
        // direction toward the next point.
        if (index < 1) {
            controlX1 = points.get(0).getMin() + (points.get(1).getMin() - points.get(0).getMin()) * smoothingTensionStart;
            controlY1 = points.get(0).getMax() + (points.get(1).getMax() - points.get(0).getMax()) * smoothingTensionStart;
        } else {
            controlX1 = points.get(index).getMin() + (points.get(index + 1).getMin() - points.get(index - 1).getMin()) * smoothingTensionStart;
            controlY1 = points.get(index).getMax() + (points.get(index + 1).getMax() - points.get(index - 1).getMax()) * smoothingTensionStart;
        }

        float controlX2;
        float controlY2;
        // The last segment (index = size - 2) has nothing after its end, so the handle is pulled
        // back from the last point toward the one before it. Example: x values 0, 10, 30 at index
        // 0 with tension 0.25 take the else branch, giving 10 - 30 × 0.25 = 2.5.
        if (index > points.size() - 3) {
            int last = points.size() - 1;
            controlX2 = points.get(last).getMin() - (points.get(last).getMin() - points.get(last - 1).getMin()) * smoothingTensionEnd;
            controlY2 = points.get(last).getMax() - (points.get(last).getMax() - points.get(last - 1).getMax()) * smoothingTensionEnd;

        } else {
            controlX2 = points.get(index + 1).getMin() - (points.get(index + 2).getMin() - points.get(index).getMin()) * smoothingTensionEnd;
            controlY2 = points.get(index + 1).getMax() - (points.get(index + 2).getMax() - points.get(index).getMax()) * smoothingTensionEnd;
        }

        return new Pair<>(new PointF(controlX1, controlY1), new PointF(controlX2, controlY2));
    }
}
