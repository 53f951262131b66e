/*
 * Extends the elevation-fix model with an editable list of curve points, kept ordered by their
 * chart x value, plus an optional selected point and two curve factors for the curve view. Adding
 * or removing a point re-sorts the list and enables the first flag of the shared FlagPair, so
 * anything watching those flags learns that the point set changed. Removal acts only on the
 * currently selected point, then clears the selection.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.geom.Range2D;
import org.melvario.ui.BezierCurveView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CurveElevationFixModel extends ElevationFixModel {

    /**
     * Both factors start at 0.1 in the constructor and have no setter here; ElevationCurvePage
     * copies them into its BezierCurveView when it builds its view.
     */
    private float factorA;
    private float factorB;

    private List<CurvePoint> editPoint = new ArrayList<>();
    private CurvePoint selectPoint = null;

    protected CurveElevationFixModel(@Nullable Uri params) {
        super(params);
        factorA = 0.1f;
        factorB = 0.1f;
    }

    public float getFactorA() {
        return factorA;
    }

    public float getFactorB() {
        return factorB;
    }

    /**
     * Read by ElevationCurvePage: while true, the curve view is shown and seeded with two end
     * points, and the remove button can appear.
     */
    boolean editing;

    void addEditPoint(@NonNull CurvePoint p) {
        editPoint.add(p);
        sortEditPoints();
        getFlags().enableFirst();
    }

    private void sortEditPoints() {
        // Orders points by data.min ascending, which holds the distance along the track. The
        // difference is mapped to -1, 0 or 1 instead of being cast to int, so a gap such as 0.4
        // does not collapse to 0.
        Collections.sort(editPoint, new Comparator<CurvePoint>() {
            @Override
            public int compare(CurvePoint l, CurvePoint r) {
                double var = l.data.min - r.data.min;
                return var > 0 ? 1 : (var == 0 ? 0 : -1);
            }
        });
    }

    /**
     * Returns the live list, not a copy; ElevationCurvePage rewrites the pixel coordinates of
     * these points and re-sorts the list in place.
     */
    public List<CurvePoint> getEditPoints() {
        return editPoint;
    }

    public CurvePoint getSelectPoint() {
        return selectPoint;
    }

    void setSelectPoint(CurvePoint p) {
        this.selectPoint = p;
    }

    public void removeSelectPoint() {
        if (selectPoint == null) {
            return;
        }

        editPoint.remove(selectPoint);
        sortEditPoints();
        getFlags().enableFirst();

        this.selectPoint = null;
    }

    /**
     * Despite the range base class, min holds the chart x value (distance) and max holds the
     * altitude, as ElevationCurvePage fills them.
     */
    static class ControlPoint extends Range2D.FloatRange {

        ControlPoint(float min, float max) {
            super(min, max);
        }
    }

    /**
     * Pairs pixel x and y on the curve view with chart-space data; the pixel part is recomputed
     * from the data in ElevationCurvePage.updateCurvePoints.
     */
    static class CurvePoint extends BezierCurveView.Point2<ControlPoint> {

        public CurvePoint(float x, float y, @NonNull ControlPoint data) {
            super(x, y, data);
        }

        public CurvePoint(float x, float y, float min, float max) {
            super(x, y, new ControlPoint(min, max));
        }
    }
}
