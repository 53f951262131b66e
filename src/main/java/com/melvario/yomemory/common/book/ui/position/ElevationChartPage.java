/*
 * Draws the elevation-fix chart shared by the range and curve pages. On every model event it
 * refreshes the owner's title, reapplies the chart styling and loads two line data sets: recorded
 * altitudes and fixed altitudes, both plotted against distance from the first track point.
 * Subclasses supply the LineChart through getChart and must have created it before any model event
 * arrives. The data sets are built from the whole track the first time; later refreshes reuse them
 * at index 0 and 1 and replace their values with the model's begin..end slice.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.TrackData;

import java.util.ArrayList;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.ui.UiUtil;

public abstract class ElevationChartPage<M extends ElevationFixModel> extends FragmentView<M> {

    public ElevationChartPage(@NonNull FragmentController<M, ?> controller) {
        super(controller);
    }

    @Override
    public void onModelEvent(Model.BaseEvent e) {
        // The owner is cast to ElevationFixPage; when getOwner returns null, the event is ignored
        // and the chart is left untouched.
        ElevationFixPage controller = (ElevationFixPage) getOwner();
        if (controller == null) {
            return;
        }
        controller.updateTitle();
        // initChart reapplies every chart setting and the value formatter on each event, not only
        // on the first one.
        initChart();
    }

    private void initChart() {
        final LineChart chart = getChart();
        chart.setDrawGridBackground(false);

        // no description text
        chart.setDescription("");
        chart.setNoDataTextDescription("You need to provide data for the chart.");

        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        chart.setPinchZoom(true);

        XAxis xAxis = chart.getXAxis();
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Divides the x value (distance) by 1000, prints it with no decimals and appends the
        // distance unit string; for example, 12400 becomes "12" followed by the unit.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axis) {
                return String.format("%.0f", v / 1000) + chart.getContext().getString(R.string
                        .track_stat_distance_unit);
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setAxisLineColor(UiUtil.accentColor);

        // The right axis is hidden; both data sets depend on the left axis only.
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawLabels(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setAxisLineColor(UiUtil.accentColor);

        updateChartData();

        Legend l = chart.getLegend();
        l.setWordWrapEnabled(true);
        l.setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);
        l.setForm(Legend.LegendForm.SQUARE);

        chart.invalidate();
    }

    abstract LineChart getChart();

    protected void updateChartData() {
        ElevationFixModel model = getModel();
        LineChart chart = getChart();
        // Returns early when the chart already holds data sets and the model reports it is not
        // loadable, so repeated events don't rebuild unchanged data.
        if (null != chart.getData() && chart.getData().getDataSetCount() > 0 && !model.isLoadable()) {
            return;
        }

        // Change marks are cleared before the data is read, so a change marked after this point is
        // picked up on the next pass.
        model.clearChanges();

        TrackData trackData = this.getModel().getGpsData();
        ArrayList<Entry> chartData = new ArrayList<>();
        ArrayList<Entry> fixData = new ArrayList<>();
        double[] altFixData = this.getModel().getFixData();
        // X values are offsets from the first sample's cumulative distance, so the chart starts at
        // 0; for example, totals of 1500, 1800 and 2300 plot at 0, 300 and 800.
        final float dist0 = trackData.getTotalDistance(0);
        for (int i = 0; i < trackData.length; i++) {
            chartData.add(new Entry(trackData.getTotalDistance(i) - dist0, (float) trackData.getAltitude(i)));
            // Fix data is indexed like the track, so it needs at least trackData.length values;
            // setGpsData sizes it exactly that way.
            fixData.add(new Entry(trackData.getTotalDistance(i) - dist0, (float) altFixData[i]));
        }

        // Order matters: old data goes in at index 0 and fix data at index 1, which is where the
        // create methods look them up on later refreshes.
        ArrayList<ILineDataSet> set = new ArrayList<>();
        set.add(createOldDataSet(chartData));
        set.add(createFixDataSet(fixData));
        LineData data = new LineData(set);
        chart.setData(data);
        chart.notifyDataSetChanged();
    }

    private LineDataSet createOldDataSet(@NonNull ArrayList<Entry> chartData) {
        LineChart chart = getChart();
        Context ctx = chart.getContext();
        LineDataSet set1;

        // On a refresh, the existing set keeps its styling and gets only the begin..end slice,
        // inclusive, hence endIndex + 1 as the exclusive bound; for example, begin 10 and end 20
        // show 11 entries. On the first build, the full list is used whatever the range.
        if (null != chart.getData() && chart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(chartData.subList(getModel().getBeginIndex(),
                    getModel().getEndIndex() + 1));
        } else {
            // create a new dataset
            set1 = new LineDataSet(chartData, ctx.getString(R.string.ele_fix_old_data));
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(UiUtil.accentColor);
            set1.setCircleColor(UiUtil.accentColor);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setDrawCircleHole(false);
            set1.setDrawCircles(false);
            set1.setDrawValues(false);
            set1.setValueTextSize(9f);
            set1.setDrawFilled(true);

            // Drawable fills are used only from API level 18 on; older devices get a flat accent
            // fill at alpha 96 of 255.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                set1.setFillDrawable(ContextCompat.getDrawable(ctx, R.drawable.fade_accent));
            } else {
                set1.setFillColor(UiUtil.accentColor);
                set1.setFillAlpha(96);
            }
        }
        return set1;
    }

    private LineDataSet createFixDataSet(@NonNull ArrayList<Entry> fixData) {
        LineChart chart = getChart();
        Context ctx = chart.getContext();
        LineDataSet set1;

        ElevationFixModel model = getModel();
        // Same reuse rule as the old-data set, but at index 1. The fixed line is drawn in red with
        // no fill, so it stays visible over the filled original.
        if (null != chart.getData() && chart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) chart.getData().getDataSetByIndex(1);
            set1.setValues(fixData.subList(
                    model.getBeginIndex(),
                    model.getEndIndex() + 1));
        } else {
            // create a new dataset
            set1 = new LineDataSet(fixData,
                    ctx.getString(R.string.ele_fix_fix_data));
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(ctx.getResources().getColor(R.color.color_318_red));
            set1.setCircleColor(ctx.getResources().getColor(R.color.color_318_red));
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setDrawCircleHole(false);
            set1.setDrawCircles(false);
            set1.setDrawValues(false);
            set1.setValueTextSize(9f);
            set1.setDrawFilled(false);
        }
        return set1;
    }
}
