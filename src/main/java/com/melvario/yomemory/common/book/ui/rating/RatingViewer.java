/*
 * Shows an object's rating read-only: an overall star bar and comment, the guide text of the
 * matching rating repository, a list of detail rows, and a radar chart once there are three or
 * more detail entries. createView inflates the layout and caches its views, and each model event
 * then rebinds everything through bindRating and marks the model shown. Subclasses decide which
 * detail entries exist and how each row looks through buildEntries and createItemView, and can use
 * RatingDetailItemHolder and the RatingEntry variants for that.
 */
package com.melvario.yomemory.common.book.ui.rating;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.rating.Ratable;
import com.melvario.yomemory.common.rating.RatingRecord;
import com.melvario.yomemory.common.rating.RatingRepository;
import com.melvario.yomemory.common.rating.RatingValue;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.AttributeDefinition;
import org.melvario.model.ObjectDescriptor;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.util.CollectionUtils;

public abstract class RatingViewer<M extends DetailRatingModel> extends FragmentView<M> {

    private TextView overallDescription;

    private RatingBar overallStars;

    private View detailRadarBox;

    private RadarChart radarChart;

    private View detailBox;

    private LinearLayout detailList;

    private TextView standardHint;

    public RatingViewer(@NonNull BookDependentPage<M, ?> ownerController) {
        super(ownerController);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup parent) {
        // Inflated without a parent, so the root's layout attributes are not applied here.
        ViewGroup mainView = (ViewGroup) inflater.inflate(
                R.layout.rating_overall_viewer, null);
        overallDescription = (TextView) mainView.findViewById(R.id.rating_overall_simple_description);
        overallStars = (RatingBar) mainView.findViewById(R.id.rating_overall_star);
        detailRadarBox = mainView.findViewById(R.id.rating_detail_radar_box);
        radarChart = (RadarChart) mainView.findViewById(R.id.rating_detail_radar_chart);
        detailBox = mainView.findViewById(R.id.rating_detail_box);
        detailList = (LinearLayout) mainView.findViewById(R.id.rating_detail_list);
        standardHint = (TextView) mainView.findViewById(R.id.rating_standard_hint);
        return mainView;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        // Any event triggers a full rebind. Nothing happens when the owner page or its host
        // activity is gone, and the model is marked shown only after binding.
        @SuppressWarnings("unchecked")
        BookDependentPage<M, ?> page = (BookDependentPage<M, ?>) getOwner();
        if (null == page) {
            return;
        }
        Activity activity = page.getHostActivity();
        if (null == activity) {
            return;
        }
        M model = getModel();

        bindRating(activity, page, model);
        model.markShown();
    }

    private void bindRating(@NonNull Activity activity, @NonNull BookDependentPage<M, ?> page, @NonNull M model) {
        RatingRecord ratingRecord = model.getRatingObject();
        // A model without a rating record leaves the overall stars and comment as they were.
        if (null != ratingRecord) {
            overallStars.setRating(ratingRecord.getRatingValue().getScore());
            overallDescription.setText(ratingRecord.getRatingValue().getComment());
        }

        RatingRepository ratingRepository = page.getBook().getBookFile().getRatingByKey(model.getRatingCode());
        // Without a repository for the rating code the method stops here, so the guide text,
        // detail rows and visibilities keep whatever the last bind set.
        if (null == ratingRepository) {
            return;
        }
        standardHint.setText(ratingRepository.getGuide());
        List<RatingEntry> list = buildEntries(model, ratingRepository);
        // Rows are cleared before rebuilding, so repeated events do not stack duplicate rows.
        detailList.removeAllViews();

        boolean buildRadar = false;
        boolean viewExists = false;
        if (!CollectionUtils.isEmpty(list)) {
            LayoutInflater inflater = LayoutInflater.from(activity);

            for (RatingEntry aList : list) {
                // The third argument is true for one or two entries and false for three or more,
                // the same point at which the radar is built. For example, two entries pass true
                // and get no chart, while three pass false and get one. A row is counted only when
                // createItemView returns a view.
                View startView = createItemView(inflater, aList, list.size() < 3);
                if (null != startView) {
                    viewExists = true;
                    detailList.addView(startView, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }

            if (list.size() > 2) {
                buildRadar = true;
            }
        }

        if (buildRadar) {
            detailRadarBox.setVisibility(View.VISIBLE);
            drawRadarChart(activity, list);
        } else {
            detailRadarBox.setVisibility(View.GONE);
        }
        if (viewExists) {
            detailList.setVisibility(View.VISIBLE);
        } else {
            detailList.setVisibility(View.GONE);
        }
        // The outer detail box hides only when there is neither a radar nor a row.
        if (buildRadar || viewExists) {
            detailBox.setVisibility(View.VISIBLE);
        } else {
            detailBox.setVisibility(View.GONE);
        }
    }

    /**
     * Entries map one-to-one and in order to radar points and axis labels, so the label at index i
     * belongs to point i.
     */
    private void drawRadarChart(@NonNull Activity activity, @NonNull List<RatingEntry> ratingEntries) {
        ArrayList<RadarEntry> radarEntries = new ArrayList<>(ratingEntries.size());

        final List<String> labels = new ArrayList<>(ratingEntries.size());
        for (RatingEntry entry : ratingEntries) {
            radarEntries.add(new RadarEntry(entry.rating.getScore()));
            labels.add(entry.label);
        }

        RadarChart chart = radarChart;

        chart.setBackgroundColor(Color.WHITE);

        chart.setDescription("");

        chart.setWebLineWidth(1f);
        chart.setWebColor(Color.DKGRAY);
        chart.setWebLineWidthInner(1f);
        chart.setWebColorInner(Color.DKGRAY);
        chart.setWebAlpha(100);

        setupRadarData(activity, radarEntries);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(12f);
        xAxis.setYOffset(0f);
        xAxis.setXOffset(0f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The chart passes the axis position as a float; the modulo keeps the index inside
                // the label list, so with four labels a value of 5 maps to label 1.
                return labels.get(((int) value) % labels.size());
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });
        xAxis.setTextColor(Color.BLACK);

        YAxis yAxis = chart.getYAxis();
        // The radial scale is pinned to 0..5 with six forced, evenly spaced ticks (0, 1, ..., 5),
        // so charts for different objects share one scale; the tick labels themselves are hidden.
        yAxis.setLabelCount(6, true);
        yAxis.setTextSize(9f);
        yAxis.setAxisMinimum(0f);
        yAxis.setAxisMaximum(5f);
        yAxis.setDrawLabels(false);

        Legend chartLegend = chart.getLegend();
        chartLegend.setDrawInside(false);
        chartLegend.setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);
        chartLegend.setXEntrySpace(7f);
        chartLegend.setYEntrySpace(5f);
        chartLegend.setTextColor(Color.BLACK);
    }

    /**
     * Builds a single filled data set named by the rating_detail_name string, in the accent colour
     * with a fill alpha of 96 out of 255 and with value labels turned off. Calling setData and
     * then invalidate makes the chart redraw with it.
     */
    private void setupRadarData(@NonNull Activity activity, @NonNull ArrayList<RadarEntry> radarEntries) {
        RadarDataSet radarDataSet = new RadarDataSet(
                radarEntries, activity.getString(R.string.rating_detail_name));
        radarDataSet.setColor(activity.getResources().getColor(R.color.colorAccent));
        radarDataSet.setFillColor(activity.getResources().getColor(R.color.colorAccent));
        radarDataSet.setDrawFilled(true);
        radarDataSet.setFillAlpha(96);
        radarDataSet.setLineWidth(2f);
        radarDataSet.setDrawHighlightCircleEnabled(true);
        radarDataSet.setDrawHighlightIndicators(false);

        ArrayList<IRadarDataSet> dataSets = new ArrayList<>();
        dataSets.add(radarDataSet);

        RadarData radarData = new RadarData(dataSets);
        radarData.setValueTextSize(8f);
        radarData.setDrawValues(false);
        radarData.setValueTextColor(Color.BLACK);
        radarChart.setData(radarData);
        radarChart.invalidate();
    }

    /**
     * May return null, in which case the entry gets no row and does not count toward showing the
     * detail list.
     */
    @Nullable
    protected abstract View createItemView(@NonNull LayoutInflater inflater,
                                           @NonNull RatingEntry entry, boolean noStars);

    /**
     * An empty list hides the radar, the rows and the detail box; the list's order sets both the
     * row order and the order of the radar axes.
     */
    @Nullable
    protected abstract List<RatingEntry> buildEntries(@NonNull M model,
                                                      @NonNull RatingRepository ratingRepository);

    @Override
    public void onDestroyView() {
    }

    /**
     * Inner class wrapping one inflated detail row; showStars is fixed at construction and decides
     * on every bind whether the star box is shown or gone.
     */
    public class RatingDetailItemHolder {

        public final View itemView;
        public final boolean showStars;

        @NonNull
        public final TextView titleView;

        @NonNull
        private final TextView descriptionView;

        @NonNull
        private final View starBox;

        @NonNull
        private final TextView starValue;

        public RatingDetailItemHolder(@NonNull LayoutInflater inflater, boolean showStars) {
            itemView = inflater.inflate(R.layout.rating_item_with_star_value, null);
            this.showStars = showStars;
            titleView = (TextView) itemView.findViewById(R.id.rating_detail_title);
            descriptionView = (TextView) itemView.findViewById(R.id.rating_detail_description);
            starBox = itemView.findViewById(R.id.rating_detail_star_box);
            starValue = (TextView) itemView.findViewById(R.id.rating_detail_star_value);
        }

        /**
         * Reads the score and comment from the entry's RatingValue and passes the label as the
         * title.
         */
        public void bindEntry(RatingEntry entry) {
            bindValues(entry.label, entry.rating.getScore(), entry.rating.getComment());
        }

        /**
         * The star value text comes from the rating_detail_star_format string filled with
         * ratingCount; the title and description are set regardless of showStars.
         */
        public void bindValues(@NonNull String title, int ratingCount, @NonNull String description) {
            titleView.setText(title);
            if (showStars) {
                starBox.setVisibility(View.VISIBLE);
                starValue.setText(starValue.getContext().getString(R.string.rating_detail_star_format, ratingCount));
            } else {
                starBox.setVisibility(View.GONE);
            }
            descriptionView.setText(description);
        }

    }

    /**
     * Pairs a key of type K with a display label and a rating value. The private constructor
     * limits subclasses to code inside RatingViewer, here the three nested variants keyed by
     * Ratable, AttributeDefinition or ObjectDescriptor.
     */
    @SuppressWarnings("WeakerAccess")
    public static abstract class RatingEntry<K> {

        public final K key;

        public final String label;

        @NonNull
        public final RatingValue rating;

        private RatingEntry(K key, String label, @NonNull RatingValue rating) {
            this.key = key;
            this.label = label;
            this.rating = rating;
        }

        public static class RatableRatingEntry extends RatingEntry<Ratable> {

            public RatableRatingEntry(Ratable key, String label, @NonNull RatingValue rating) {
                super(key, label, rating);
            }

        }

        public static class AttributeRatingEntry extends RatingEntry<AttributeDefinition> {

            public AttributeRatingEntry(AttributeDefinition key, String label, @NonNull RatingValue rating) {
                super(key, label, rating);
            }

        }

        public static class ObjectRatingEntry extends RatingEntry<ObjectDescriptor> {

            public ObjectRatingEntry(ObjectDescriptor key, String label, @NonNull RatingValue rating) {
                super(key, label, rating);
            }

        }

    }

}
