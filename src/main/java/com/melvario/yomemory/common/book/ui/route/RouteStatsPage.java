/*
 * Shows statistics for a route's GPS track as a RecyclerView list with a divider between rows. A
 * private factory builds the rows from the model's route data: one altitude chart row first, then
 * a distance section and a slope section, each a header followed by value rows. Chart rows get
 * their own holder, which sets up a zoomable line chart of altitude over distance; every other row
 * type goes to the base factory. The chart is rebuilt only when it has no data yet or the model
 * reports itself loadable.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.ui.gps.GpsDataPlug;
import com.melvario.yomemory.common.book.ui.gps.GpsStatPresenter;
import com.melvario.yomemory.common.book.ui.track.TrackStatistics;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.RecyclerListController;
import com.melvario.yomemory.common.ui.decoration.OrientedDividerDecoration;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.UiUtil;
import org.melvario.ui.adapter.ItemAdapter;

public class RouteStatsPage extends GpsStatPresenter<GpsDataPlug.RouteDataPlug, RouteCreateModel> {
    @Override
    protected ItemAdapter createAdapter() {
        // The list adapter comes from createListAdapter, so subclasses can override that method to
        // change both.
        return createListAdapter();
    }

    protected RouteStatsPage(@NonNull FragmentController<RouteCreateModel, ?> controller) {
        super(controller);
    }

    @Nullable
    @Override
    protected List<RecyclerView.ItemDecoration> createItemDecorations(@NonNull Activity activity) {
        final List<RecyclerView.ItemDecoration> decorations = new ArrayList<>();
        // One OrientedDividerDecoration is used, created with the value 1.
        decorations.add(new OrientedDividerDecoration(activity, 1));
        return decorations;
    }

    protected MultiTypeAdapter<Object, ? extends RecyclerListController<Object, RouteCreateModel>> createListAdapter() {
        return new StatsItemFactory(this);
    }

    /**
     * Turns the route model into the ordered list of typed rows, and creates the chart holder for
     * the chart row type.
     */
    private static class StatsItemFactory extends GpsStatPresenter.StatItemFactory<GpsDataPlug.RouteDataPlug, RouteCreateModel, RouteStatsPage> {

        StatsItemFactory(@NonNull RouteStatsPage page) {
            super(page);
        }

        @Override
        @NonNull
        protected List<MultiTypeAdapter.ViewTypeItem<Object>> buildItems(@NonNull final RouteCreateModel model) {
            // The factory's host is the page, which must still exist, and it must still be
            // attached to an activity, because the labels come from the activity's resources; a
            // missing one fails with a RuntimeException instead of building an empty list.
            final RouteStatsPage page = getHost();
            if (page == null)
                throw new RuntimeException("cannot init ListItem view, fragment is invalid");
            final Activity activity = page.getActivity();
            if (activity == null) throw new RuntimeException("cannot init ListItem view, activity is invalid");
            final Resources resources = activity.getResources();
            // The statistics are read from the page's model rather than from the model parameter.
            final TrackData track = page.getModel().getRoute().getData();
            final TrackStatistics stat = track.getStatData();
            final NumberFormat f = NumberFormat.getInstance();
            f.setMaximumFractionDigits(0);
            // The capacity of 20 is only a starting size; eleven rows are added below.
            final List<MultiTypeAdapter.ViewTypeItem<Object>> statItems = new ArrayList<>(20);
            // The chart row carries the whole TrackData, which LineChartHolder receives later when
            // the row is bound.
            statItems.add(new MultiTypeAdapter.ViewTypeItem<Object>(LineChartHolder.class, track));
            statItems.add(new MultiTypeAdapter.ViewTypeItem<Object>(StatTypeHolder.class, resources.getString(R.string.track_stat_distance)));
            // Distances are divided by 1000 before formatting, so a total of 12500 is shown as
            // 12.5 with the distance unit; the total uses double division, the three split values
            // below use float division.
            statItems.add(new StatItemDescriptor(resources, R.string.track_stat_distance_total, stat.distanceTotal / 1000d, R.string
                    .track_stat_distance_format, R.string.track_stat_distance_unit));
            // The up, down and flat ratio fields are what fill the uphill, downhill and flat
            // distance rows.
            statItems.add(new StatItemDescriptor(resources, R.string.track_stat_distance_uphill, stat.up.ratio / 1000f, R.string
                    .track_stat_distance_format, R.string.track_stat_distance_unit));
            statItems.add(new StatItemDescriptor(resources, R.string.track_stat_distance_downhill, stat.down.ratio / 1000f, R
                    .string.track_stat_distance_format, R.string.track_stat_distance_unit));
            statItems.add(new StatItemDescriptor(resources, R.string.track_stat_distance_flat, stat.flat.ratio / 1000f, R
                    .string.track_stat_distance_format, R.string.track_stat_distance_unit));
            statItems.add(new MultiTypeAdapter.ViewTypeItem<Object>(StatTypeHolder.class, resources.getString(R.string.track_stat_slope)));
            // The altitude rows take their values in this order: up.extremeValue as maximum,
            // down.extremeValue as minimum, then up.elevationMin and down.elevationMin for ascent
            // and descent.
            statItems.add(new StatItemDescriptor(resources, R.string.track_stat_alt_max, stat.up.extremeValue, R.string
                    .track_stat_alt_format, R.string.track_stat_alt_unit));
            statItems.add(new StatItemDescriptor(resources, R.string.track_stat_alt_min, stat.down.extremeValue, R.string
                    .track_stat_alt_format, R.string.track_stat_alt_unit));
            statItems.add(new StatItemDescriptor(resources, R.string.track_stat_alt_up, stat.up.elevationMin, R.string
                    .track_stat_alt_format, R.string.track_stat_alt_unit));
            statItems.add(new StatItemDescriptor(resources, R.string.track_stat_alt_down, stat.down.elevationMin, R.string
                    .track_stat_alt_format, R.string.track_stat_alt_unit));
            return statItems;
        }

        @Override
        protected ItemAdapter.ItemViewHolder createHolder(@NonNull Class viewClass, @NonNull RouteStatsPage fragment,
                                                              @NonNull ViewGroup parent, @NonNull ViewGroup.LayoutParams
                                                                      layoutParams) {
            // Class identity picks the holder type; every other row class is created by the base
            // factory.
            if (LineChartHolder.class == viewClass) {
                return new LineChartHolder(this, parent);
            } else {
                return super.createHolder(viewClass, fragment, parent, layoutParams);
            }
        }
    }

    /**
     * Holds the altitude profile chart: bar reuses the inflated common_chart_line view and
     * configures the chart each time a row is bound.
     */
    private static class LineChartHolder extends AltitudeChartHolder {
        private LineChart chart;

        public LineChartHolder(@NonNull ItemAdapter adapter, @NonNull ViewGroup parent) {
            super(adapter, parent, R.layout.common_chart_line);
            // The LineChart is looked up once, when the holder is created, and reused for every
            // bind.
            this.chart = (LineChart) ((ViewGroup) itemView).findViewById(R.id.common_chart_line);
        }

        @Override
        protected boolean bindItemWithController(@NonNull TrackData data, @NonNull LayoutInflater inflater,
                                    @NonNull ModelHost host, @NonNull ModelView modelView) {
            final LineChart chart = this.chart;

            // no description text
            chart.setDrawGridBackground(false);
            // An empty description string hides the chart's description label.
            chart.setDescription("");
            chart.setNoDataTextDescription("You need to provide data for the chart.");

            // enable touch gestures
            chart.setTouchEnabled(true);

            chart.setDragEnabled(true);
            chart.setScaleEnabled(true);
            chart.setPinchZoom(true);

            XAxis xAxis = chart.getXAxis();
            xAxis.enableGridDashedLine(10f, 10f, 0f);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

            // Bottom-axis labels show distance divided by 1000, rounded to whole numbers and
            // followed by the distance unit, so 12500 becomes "13" plus the unit; String.format
            // uses the default locale.
            xAxis.setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return String.format("%.0f", value / 1000) +
                            itemView.getContext().getString(R.string.track_stat_distance_unit);
                }

                @Override
                public int getDecimalDigits() {
                    return 0;
                }
            });

            // The left axis is set up by the base holder's configureAxis from the track data; the
            // right axis is kept in place but hidden.
            configureAxis(data, chart.getAxisLeft());

            YAxis rightAxis = chart.getAxisRight();
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawAxisLine(false);
            rightAxis.setAxisLineColor(UiUtil.accentColor);
            // Data is set after the axes are configured and before the legend is styled; the host
            // is cast to RouteStatsPage, which is the page that created this holder.
            updateChartData(data, (RouteStatsPage) host, itemView.getContext());

            final Legend l = chart.getLegend();
            l.setWordWrapEnabled(true);
            l.setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);
            l.setForm(Legend.LegendForm.SQUARE);
            return false;
        }

        private void updateChartData(@NonNull TrackData data, @NonNull RouteStatsPage host, @NonNull Context
                context) {
            final LineChart chart = this.chart;
            // already initialized
            if (chart.getData() != null && chart.getData().getDataSetCount() > 0 && !host.getModel().isLoadable())
                return;
            final ArrayList<Entry> yVals = new ArrayList<>();
            // X values are measured from the first point's total distance, so the line starts at
            // 0; if point 0 is at 300 and point 5 at 1300, point 5 is plotted at 1000.
            float start = data.getTotalDistance(0);

            for (int i = 0; i < data.length; i++) {
                // Negative altitudes are drawn at 0, so a value of -12 plots as 0.
                float val = (float) Math.max(0, data.getAltitude(i));
                yVals.add(new Entry(data.getTotalDistance(i) - start, val));
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            // The whole profile is a single data set, styled by the base holder's createDataSet.
            dataSets.add(createDataSet(yVals, context));
            chart.setData(new LineData(dataSets));
        }
    }
}
