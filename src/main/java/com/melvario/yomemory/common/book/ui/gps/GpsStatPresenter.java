/*
 * Shared parts for GPS statistics lists: time formatting helpers, holders for section title rows
 * and name-value-unit rows, a factory that builds those holders, and a base for altitude chart
 * rows. A subclass lists its rows as StatItemDescriptor entries, which resolve resource ids into
 * strings once when built, so DayStatHolder only copies them into views. AltitudeChartHolder
 * leaves layout and binding to subclasses and offers axis and data set setup for them.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.RecyclerListController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.UiUtil;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.ObjectUtils;

public abstract class GpsStatPresenter<P extends GpsDataPlug, M extends GpsPageBase<P>>
        extends RecyclerListController<Object, M> {
    /**
     * Formats clock times with the hour-minute pattern from resources, in the default locale.
     */
    protected final SimpleDateFormat dateFormat;

    protected GpsStatPresenter(@NonNull final FragmentController<M, ?> owner) {
        super(owner);
        dateFormat = new SimpleDateFormat(owner.getString(R.string.TimeFormat_HourMinute),
                Locale.getDefault());
    }

    /**
     * Example: 5,430,000 ms is 5430 s, which gives 1 hour and 30 minutes; leftover seconds are
     * dropped.
     */
    protected String formatDuration(final long duration) {
        final long t = duration / 1000;
        final long h = t / 3600;
        final long m = t % 3600 / 60;
        return getActivity().getResources().getString(R.string.track_stat_time_cost,
                (int) h, (int) m);
    }

    /**
     * Both arguments are epoch milliseconds, each formatted with dateFormat and placed into the
     * period string.
     */
    protected String formatPeriod(final long start, final long end) {
        return getActivity().getResources().getString(R.string.track_info_name_period_format,
                dateFormat.format(new Date(start)), dateFormat.format(new Date(end)));
    }

    /**
     * Section title row that shows a plain string.
     */
    public static class StatTypeHolder
            extends ItemAdapter.ItemViewHolder<String, ItemAdapter> {
        private TextView typeView;

        public StatTypeHolder(@NonNull final ItemAdapter adapter,
                              @NonNull final ViewGroup parent) {
            super(adapter, parent, R.layout.day_stat_type);
            typeView = (TextView) itemView.findViewById(R.id.day_stat_item_type);
        }

        @Override
        protected boolean bindItemWithController(@NonNull final String item,
                                                 @NonNull final LayoutInflater inflater,
                                                 @NonNull final ModelHost host,
                                                 @NonNull final ModelView view) {
            typeView.setText(item);
            return false;
        }
    }

    /**
     * Row data resolved from resources when it is built, so binding does no resource lookups.
     */
    protected static class StatItemData {
        @NonNull
        public final String name;
        @NonNull
        public final Object value;
        @Nullable
        public final String unit;

        public StatItemData(@NonNull final Resources res, final int nameRes,
                            @NonNull final Object value, final int formatRes, final int unitRes) {
            name = res.getString(nameRes);
            // A non-zero format id formats the value into a String; zero keeps the raw object,
            // which the holder later prints with String.valueOf.
            if (0 != formatRes) {
                this.value = res.getString(formatRes, value);
            } else {
                this.value = value;
            }
            // A zero unit id leaves unit null, and the holder then hides the unit view.
            if (0 != unitRes) {
                unit = res.getString(unitRes);
            } else {
                unit = null;
            }
        }
    }

    protected static class DayStatHolder extends ItemAdapter.ItemViewHolder<StatItemData, ItemAdapter> {
        private TextView nameView;
        private TextView valueView;
        private TextView unitView;

        public DayStatHolder(final ItemAdapter adapter, @NonNull final ViewGroup parent) {
            super(adapter, parent, R.layout.day_stat_item);
            nameView = (TextView) itemView.findViewById(R.id.day_stat_item_name);
            valueView = (TextView) itemView.findViewById(R.id.day_stat_item_value);
            unitView = (TextView) itemView.findViewById(R.id.day_stat_item_unit);
        }

        @Override
        protected boolean bindItemWithController(@NonNull final StatItemData data,
                                                 @NonNull final LayoutInflater inflater,
                                                 @NonNull final ModelHost host,
                                                 @NonNull final ModelView view) {
            nameView.setText(data.name);
            valueView.setText(String.valueOf(data.value));
            // A null or empty unit hides the view with GONE so it takes no space; visibility is
            // set on every bind, so a recycled holder never keeps a stale state.
            if (!ObjectUtils.isEmpty((CharSequence) data.unit)) {
                unitView.setVisibility(View.VISIBLE);
                unitView.setText(data.unit);
            } else {
                unitView.setVisibility(View.GONE);
            }
            return false;
        }
    }

    /**
     * Holder factory for subclasses; it recognizes only DayStatHolder and StatTypeHolder and
     * returns null for any other class.
     */
    public static abstract class StatItemFactory<P extends GpsDataPlug, M extends GpsPageBase<P>,
            V extends GpsStatPresenter<P, M>>
            extends ListPresenter<Object, M, V> {
        protected StatItemFactory(@NonNull final V presenter) {
            super(presenter);
        }

        @Override
        protected ItemAdapter.ItemViewHolder createHolder(@NonNull final Class viewClass,
                                                          @NonNull final V c,
                                                          @NonNull final ViewGroup p,
                                                          @NonNull final ViewGroup.LayoutParams lp) {
            if (DayStatHolder.class == viewClass) return new DayStatHolder(this, p);
            if (StatTypeHolder.class == viewClass) return new StatTypeHolder(this, p);
            return null;
        }
    }

    /**
     * Builds a DayStatHolder row; the shorter constructors pass 0 for the missing format and unit
     * ids, which means no formatting and no unit.
     */
    public static class StatItemDescriptor extends MultiTypeAdapter.ViewTypeItem<Object> {
        public StatItemDescriptor(@NonNull final Resources res, final int nameRes,
                                  @NonNull final Object value) {
            this(res, nameRes, value, 0);
        }

        public StatItemDescriptor(@NonNull final Resources res, final int nameRes,
                                  @NonNull final Object value, final int formatRes) {
            this(res, nameRes, value, formatRes, 0);
        }

        public StatItemDescriptor(@NonNull final Resources res, final int nameRes,
                                  @NonNull final Object value,
                                  final int formatRes, final int unitRes) {
            super(DayStatHolder.class, new StatItemData(res, nameRes, value, formatRes, unitRes));
        }
    }

    /**
     * Base for altitude chart rows; subclasses choose the layout and do the binding.
     */
    public static abstract class AltitudeChartHolder
            extends ItemAdapter.ItemViewHolder<TrackData, ItemAdapter> {

        public AltitudeChartHolder(@NonNull final ItemAdapter adapter,
                                   @NonNull final ViewGroup parent,
                                   final int layout) {
            super(adapter, parent, layout);
        }

        /**
         * Fixed limits are set only when the altitude span is below 100; wider spans keep the
         * chart's own scaling.
         */
        protected void configureAxis(@NonNull final TrackData track,
                                     @NonNull final YAxis axis) {
            axis.setDrawGridLines(true);
            axis.setDrawAxisLine(true);
            axis.setAxisLineColor(UiUtil.accentColor);
            // The minimum comes from the track's down statistics and the maximum from its up
            // statistics.
            final double min = track.getStatData().down.extremeValue, max = track.getStatData().up.extremeValue;
            if (max - min < 100) {
                double minLimit, maxLimit;
                // Example: min 150 and max 210 give limits 100 to 260; min -10 and max 40 give -60
                // to 90; min 20 and max 80 fall in the else branch and use exactly 0 to 100.
                if (min >= 100 || min < 0) {
                    minLimit = min - 50;
                    maxLimit = max + 50;
                } else {
                    minLimit = 0;
                    maxLimit = 100;
                }
                axis.setAxisMaximum((float) maxLimit);
                axis.setAxisMinimum((float) minLimit);
            }
        }

        /**
         * Builds the altitude line on the left axis in the accent color, without circles or value
         * labels, with the area below the line filled.
         */
        protected LineDataSet createDataSet(@NonNull final ArrayList<Entry> entries,
                                            @NonNull final Context context) {
            final LineDataSet set1 = new LineDataSet(entries,
                    context.getString(R.string.location_attribute_altitude_and_unit));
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
            // The gradient drawable fill is used only from API 18 on; older versions fall back to
            // a solid accent fill with alpha 96.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Draw gradient fill
                set1.setFillDrawable(ContextCompat.getDrawable(context, R.drawable.fade_accent));
            } else {
                // Or use solid color
                set1.setFillColor(UiUtil.accentColor);
                set1.setFillAlpha(96);
            }
            return set1;
        }
    }
}
