/*
 * Shows the elevation chart with a BezierCurveView laid over it, where the user places and drags
 * points describing a corrected elevation profile. Points live in the CurveElevationFixModel in
 * chart coordinates (distance, altitude); ChartPointConverter maps between those and screen
 * pixels. updateCurvePoints recomputes each point's pixel position from its chart values and hands
 * the sorted list to the view. createView must run before onModelEvent, because the chart, curve
 * view, converter and remove button are created there.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.TrackData;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;
import org.melvario.ui.BezierCurveView;

public class ElevationCurvePage extends ElevationChartPage<CurveElevationFixModel> {
    ElevationCurvePage(@NonNull FragmentController<CurveElevationFixModel, ?> controller) {
        super(controller);
    }

    private LineChart chart;

    @Override
    LineChart getChart() {
        return this.chart;
    }

    private View removeButton;
    BezierCurveView curveView;
    /**
     * Built from the chart in createView; getChartValue maps pixels to chart values and
     * getChartPixel maps chart values back to pixels.
     */
    ChartPointConverter converter;

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.elevation_fix_with_curve, null);

        CurveElevationFixModel model = getModel();
        this.chart = (LineChart) findView(layout, R.id.common_chart_line);
        this.curveView = (BezierCurveView) findView(layout, R.id.ele_fix_curve);
        this.curveView.setFactorA(model.getFactorA());
        this.curveView.setFactorB(model.getFactorB());
        this.converter = new ChartPointConverter(chart);

        this.removeButton = findView(layout, R.id.ele_fix_remove_btn);
        this.removeButton.setVisibility(View.GONE);
        this.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ElevationCurvePage.this.getModel().removeSelectPoint();
                ElevationCurvePage.this.curveView.setMovingPoint(null);
                ElevationCurvePage.this.onModelEvent(null);
            }
        });

        Resources res = layout.getResources();
        // Stroke widths are 3 density-independent pixels scaled by display density; for example,
        // density 2.0 gives 6 pixels.
        float density = res.getDisplayMetrics().density;
        Paint paint = this.curveView.getCurvePaint();
        paint.setColor(-1069645343);
        paint.setStrokeWidth(density * 3);
        paint = this.curveView.getPointPaint();
        paint.setColor(-1069645343);
        paint.setStrokeWidth(density * 3);
        paint = this.curveView.getSelectPaint();
        paint.setColor(res.getColor(R.color.color_318_purple));
        paint.setStrokeWidth(density * 3);
        this.curveView.setDrawCtrl(false);
        this.curveView.setListener(new CurveListener());

        return layout;
    }

    /**
     * Turns touch callbacks from the curve view into changes on the model.
     */
    private class CurveListener implements BezierCurveView.Listener {
        @Override
        public BezierCurveView.Point2 findPointAt(float x, float y) {
            CurveElevationFixModel model = getModel();
            PointF realV = converter.getChartValue(x, y);
            CurveElevationFixModel.CurvePoint p = new CurveElevationFixModel.CurvePoint(x, y,
                    new CurveElevationFixModel.ControlPoint(realV.x, realV.y));
            model.addEditPoint(p);
            updateCurvePoints();
            model.setSelectPoint(p);
            updateRemoveButton(model);
            return p;
        }

        @Override
        public void onPointMoved(BezierCurveView.Point2 point, float oldX, float oldY, float x, float y) {
            CurveElevationFixModel.CurvePoint p = getModel().getSelectPoint();
            if (p == null) {
                return;
            }

            PointF realV = converter.getChartValue(x, y);
            p.data.min = realV.x;
            p.data.max = realV.y;
        }

        @Override
        public void onPointSelected(BezierCurveView.Point2 point) {
            // Anything that is not a CurvePoint is ignored, so the selection only ever holds model
            // points.
            if (!CurveElevationFixModel.CurvePoint.class.isInstance(point)) {
                return;
            }
            CurveElevationFixModel model = getModel();
            model.setSelectPoint((CurveElevationFixModel.CurvePoint) point);
            updateRemoveButton(model);
        }
    }

    @Override
    public void onDestroyView() {

    }

    @Override
    public void onModelEvent(Model.BaseEvent e) {
        super.onModelEvent(e);
        CurveElevationFixModel model = getModel();
        // When editing with fewer than two points, end points are added at the first and last
        // track samples with their recorded altitudes. For example, a track whose cumulative
        // distances run from 200 to 5200 gets end points at x 0 and x 5000.
        if (model.editing) {
            this.curveView.setVisibility(View.VISIBLE);
            if (model.getEditPoints().size() < 2) {
                TrackData trackData = model.getGpsData();
                float v = (float) trackData.getAltitude(0);
                PointF realV = converter.getChartPixel(0, v);
                model.addEditPoint(new CurveElevationFixModel.CurvePoint(realV.x, realV.y, 0, v));
                float beginX = trackData.getTotalDistance(trackData.length - 1) - trackData.getTotalDistance(0);
                float beginY = (float) trackData.getAltitude(trackData.length - 1);
                realV = converter.getChartPixel(beginX, beginY);
                model.addEditPoint(new CurveElevationFixModel.CurvePoint(realV.x, realV.y, beginX, beginY));
            }
        } else {
            curveView.setVisibility(View.GONE);
        }
        updateRemoveButton(model);
        updateCurvePoints();
    }

    private void updateCurvePoints() {
        // Pixel positions are derived from chart data on every call, so points follow the chart
        // after zooming or a data change. The list is then sorted by distance before the view
        // receives it.
        CurveElevationFixModel model = getModel();
        List<CurveElevationFixModel.CurvePoint> pl = model.getEditPoints();
        for (CurveElevationFixModel.CurvePoint p : pl) {
            PointF pixV = converter.getChartPixel(p.data.min, p.data.max);
            p.setX(pixV.x);
            p.setY(pixV.y);
        }

        Collections.sort(pl, new Comparator<CurveElevationFixModel.CurvePoint>() {
            @Override
            public int compare(CurveElevationFixModel.CurvePoint l, CurveElevationFixModel.CurvePoint r) {
                float var = l.data.min - r.data.min;
                return var > 0 ? 1 : (var == 0 ? 0 : -1);
            }
        });
        curveView.setAllPoint(pl);
    }

    private void updateRemoveButton(CurveElevationFixModel model) {
        // The remove button shows only while editing with a point selected.
        boolean show = model.editing && model.getSelectPoint() != null;
        removeButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
