/*
 * Shows a track's statistics as a list with dividers: a distance-altitude chart first, then headed
 * groups of time, distance and slope rows. The adapter's buildItems reads TrackData and its
 * TrackStatistics through the presenter's model. It formats times through the presenter and scales
 * distances before they reach StatItemDescriptor rows. createHolder builds the chart holder for
 * chart items and leaves every other class to the inherited factory. The chart holder configures a
 * LineChart on each bind and fills it in loadChartData by sampling the track into altitude points
 * spaced by distance.
 */
package com.melvario.yomemory.common.book.ui.track;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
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
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.ui.gps.GpsDataPlug;
import com.melvario.yomemory.common.book.ui.gps.GpsStatPresenter;
import com.melvario.yomemory.common.sport.SportType;
import com.melvario.yomemory.common.ui.MultiTypeAdapter.ViewTypeItem;
import com.melvario.yomemory.common.ui.decoration.OrientedDividerDecoration;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.UiUtil;
import org.melvario.ui.adapter.ItemAdapter;

class TrackStatPresenter extends GpsStatPresenter<GpsDataPlug.TrackDataPlug, TrackPageModel> {
	TrackStatPresenter(
			@NonNull final TrackStatPage parent) {
		super(parent);
	}

	///////////////////////////////////////////////////////////////////////////
	// View Model Presenter
	///////////////////////////////////////////////////////////////////////////
	@Override
	protected ItemAdapter createAdapter() {
		return createListAdapter();
	}

	protected TrackStatAdapter createListAdapter() {
		return new TrackStatAdapter(this);
	}

	@Nullable
	@Override
	protected List<RecyclerView.ItemDecoration> createItemDecorations(
			@NonNull final Activity context) {
		final List<RecyclerView.ItemDecoration> decorations = new ArrayList<>();
		// A single vertical divider decoration separates the rows.
		decorations.add(new OrientedDividerDecoration(context, LinearLayoutManager.VERTICAL));
		return decorations;
	}

	///////////////////////////////////////////////////////////////////////////
	// Adapter
	///////////////////////////////////////////////////////////////////////////
	private static class TrackStatAdapter extends StatItemFactory<GpsDataPlug.TrackDataPlug, TrackPageModel, TrackStatPresenter> {
		TrackStatAdapter(@NonNull final TrackStatPresenter model) {
			super(model);
		}

		@NonNull
		@Override
		protected List<ViewTypeItem<Object>> buildItems(@NonNull final TrackPageModel model) {
			final TrackStatPresenter presenter = getHost();
			// Building the items needs an attached presenter and its activity, for resources and
			// formatting. Without them the method throws rather than returning a partial list.
			if (presenter == null) {
				throw new RuntimeException("cannot init ListItem view, fragment is invalid");
			}
			final Activity activity = presenter.getActivity();
			if (activity == null) {
				throw new RuntimeException("cannot init ListItem view, activity is invalid");
			}
			final Resources res = activity.getResources();

			final TrackData trackData = presenter.getModel().getTrackOptions().getData();
			final TrackStatistics s = trackData.getStatData();
			final NumberFormat fmt = NumberFormat.getInstance();
			fmt.setMaximumFractionDigits(0);

			final List<ViewTypeItem<Object>> rs = new ArrayList<>(20);
			// The chart item carries the whole TrackData and is always the first row, ahead of the
			// three group headers.
			rs.add(new ViewTypeItem(TrackStatChartViewHolder.class, trackData));

			rs.add(new ViewTypeItem(StatTypeHolder.class, res.getString(R.string.track_stat_time)));
			// Each group is a StatTypeHolder header item followed by its rows. The period row
			// formats timeBegin to timeEnd, and the other time rows format single durations from
			// the total and from the up, down and flat buckets.
			rs.add(new StatItemDescriptor(res, R.string.track_stat_time_period, presenter.formatPeriod(s.timeBegin, s.timeEnd)));
			rs.add(new StatItemDescriptor(res, R.string.track_stat_time_sport, presenter.formatDuration(s.timeSport)));
			rs.add(new StatItemDescriptor(res, R.string.track_stat_time_uphill, presenter.formatDuration(s.up.timestamp)));
			rs.add(new StatItemDescriptor(res, R.string.track_stat_time_downhill, presenter.formatDuration(s.down.timestamp)));
			rs.add(new StatItemDescriptor(res, R.string.track_stat_time_flat, presenter.formatDuration(s.flat.timestamp)));

			rs.add(new ViewTypeItem(StatTypeHolder.class, res.getString(R.string.track_stat_distance)));
			// Distances are divided by 1000 before formatting, so a distanceTotal of 12345 is
			// passed as 12.345 and then rendered with track_stat_distance_format and
			// track_stat_distance_unit. The chart's x-axis applies the same scaling.
			rs.add(new StatItemDescriptor(res, R.string.track_stat_distance_total,
					s.distanceTotal / 1000.0, R.string.track_stat_distance_format, R.string.track_stat_distance_unit));
			rs.add(new StatItemDescriptor(res, R.string.track_stat_distance_uphill,
					s.up.ratio / 1000f, R.string.track_stat_distance_format, R.string.track_stat_distance_unit));
			rs.add(new StatItemDescriptor(res, R.string.track_stat_distance_downhill,
					s.down.ratio / 1000f, R.string.track_stat_distance_format, R.string.track_stat_distance_unit));
			rs.add(new StatItemDescriptor(res, R.string.track_stat_distance_flat,
					s.flat.ratio / 1000f, R.string.track_stat_distance_format, R.string.track_stat_distance_unit));

			rs.add(new ViewTypeItem(StatTypeHolder.class, res.getString(R.string.track_stat_slope)));
			// up.extremeValue is shown as the maximum and down.extremeValue as the minimum.
			rs.add(new StatItemDescriptor(res, R.string.track_stat_alt_max,
					s.up.extremeValue, R.string.track_stat_alt_format, R.string.track_stat_alt_unit));
			rs.add(new StatItemDescriptor(res, R.string.track_stat_alt_min,
					s.down.extremeValue, R.string.track_stat_alt_format, R.string.track_stat_alt_unit));
			rs.add(new StatItemDescriptor(res, R.string.track_stat_alt_up,
					s.up.elevationMin, R.string.track_stat_alt_format, R.string.track_stat_alt_unit));
			rs.add(new StatItemDescriptor(res, R.string.track_stat_alt_down,
					s.down.elevationMin, R.string.track_stat_alt_format, R.string.track_stat_alt_unit));

			return rs;
		}

		@Override
		protected ItemAdapter.ItemViewHolder createHolder(
				@NonNull final Class viewClass, @NonNull final TrackStatPresenter model,
				@NonNull final ViewGroup parent, @NonNull final ViewGroup.LayoutParams layoutParams) {
			if (TrackStatChartViewHolder.class == viewClass) {
				// This is an identity comparison on the class object, so only items built with
				// TrackStatChartViewHolder.class get the chart holder.
				return new TrackStatChartViewHolder(this, parent);
			}
			return super.createHolder(viewClass, model, parent, layoutParams);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Views
	///////////////////////////////////////////////////////////////////////////
	protected static class TrackStatChartViewHolder
			extends AltitudeChartHolder {

		private LineChart chart;

		public TrackStatChartViewHolder(
				@NonNull final ItemAdapter adapter,
				@NonNull final ViewGroup group) {
			super(adapter, group, R.layout.common_chart_line);
			// The chart is looked up once per holder and reused by every bind.
			this.chart = (LineChart) ((ViewGroup) this.itemView).findViewById(R.id.common_chart_line);
		}

		@Override
		protected boolean bindItemWithController(
				@NonNull final TrackData data,
				@NonNull final LayoutInflater inflater,
				@NonNull final ModelHost host,
				@NonNull final ModelView modelView) {
			final LineChart chart = this.chart;
			// All chart settings below are applied again each time the holder is bound.
			chart.setDrawGridBackground(false);
			chart.setDescription("");
			chart.setNoDataTextDescription("You need to provide data for the chart.");

			// enable touch gestures
			chart.setTouchEnabled(true);

			// enable scaling and dragging
			chart.setDragEnabled(true);
			chart.setScaleEnabled(true);

			// if disabled, scaling can be done on x- and y-axis separately
			chart.setPinchZoom(true);

			final XAxis xAxis = chart.getXAxis();
			xAxis.enableGridDashedLine(10f, 10f, 0f);
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setValueFormatter(new IAxisValueFormatter() {
				@Override
				public String getFormattedValue(final float value, final AxisBase axis) {
					// Axis values are distances: 12345 becomes 12.345, which "%.0f" formats as
					// "12" in the default locale, followed by the distance unit string.
					return String.format("%.0f", value / 1000) + itemView.getContext().getString(R.string.track_stat_distance_unit);
				}

				@Override
				public int getDecimalDigits() {
					return 0;
				}
			});

			final YAxis v = chart.getAxisLeft();
			// The inherited configureAxis sets up the left axis from the track data.
			configureAxis(data, v);

			final YAxis rightAxis = chart.getAxisRight();
			// The right axis is hidden completely, with no grid lines, labels or axis line.
			rightAxis.setDrawGridLines(false);
			rightAxis.setDrawLabels(false);
			rightAxis.setDrawAxisLine(false);
			rightAxis.setAxisLineColor(UiUtil.DEFAULT_COLOR);
			/* add line (dataset) */
			loadChartData(data, (GpsStatPresenter) host, itemView.getContext());

			final Legend legend = chart.getLegend();
			legend.setWordWrapEnabled(true);

			legend.setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);
			legend.setForm(Legend.LegendForm.SQUARE);
			return false;
		}

		/**
		 * Builds one chart point per stretch of track at least maxDistance long. Existing data is
		 * kept when the chart already has data with getDataSetCount() above 0 and the model is not loadable.
		 */
		private void loadChartData(
				@NonNull final TrackData trackData,
				@NonNull final GpsStatPresenter statPresenter, @NonNull final Context context) {

			final LineChart chart = this.chart;
			final LineData chartData = chart.getData();
			if (chartData != null
					&& chartData.getDataSetCount() > 0
					&& !statPresenter.getModel().isLoadable()) {
				return;
			}
			final ArrayList<Entry> entryList = new ArrayList<>();

			long totalDurationBeginning = trackData.getTime(0);
			// This is the distance that must accumulate before a point is emitted, taken from the
			// mountain-bike flat speed; a flat speed of 15 would give 15 * 1000 / 60 = 250.
			final float maxDistance = (float) (SportType.MOUNTAIN_BIKE.getFlatSpeed() * 1000.0 / 60.0);
			final float totalDistanceBeginning = trackData.getTotalDistance(0);
			float distanceAcc = 0;
			float altitudeMax = 0;
			float speedMax = 0;
			long totalDuration = 0;

			for (int i = 0; i < trackData.length; i++) {
				// For each sample, adds its distance and keeps the highest altitude seen since the
				// last emitted point.
				distanceAcc += trackData.getDistance(i);
				altitudeMax = (float) Math.max(altitudeMax, trackData.getAltitude(i));
				speedMax = Math.max(speedMax, trackData.getSpeed(i));

				// one chart point per accumulated segment of at least maxDistance
				if (distanceAcc < maxDistance) {
					continue;
				}

				totalDuration += trackData.getTime(i) - totalDurationBeginning;

				// x is the distance covered since the first point
				entryList.add(new Entry(trackData.getTotalDistance(i) - totalDistanceBeginning, altitudeMax));

				// Resetting after each emitted point keeps the segments from overlapping. Trailing
				// samples whose distances add up to less than maxDistance produce no entry. For
				// example, with maxDistance 250 and distances 100, 100, 100, 50, the third sample
				// emits an entry and the fourth is dropped.
				distanceAcc = 0;
				altitudeMax = 0;
				speedMax = 0;
				totalDuration = 0;

				totalDurationBeginning = trackData.getTime(i);
			}

			final ArrayList<ILineDataSet> dataSets = new ArrayList<>();
			dataSets.add(createDataSet(entryList, context));
			final LineData data = new LineData(dataSets);
			// The new LineData, holding one data set, replaces whatever data the chart held.
			chart.setData(data);
		}
	}
}
