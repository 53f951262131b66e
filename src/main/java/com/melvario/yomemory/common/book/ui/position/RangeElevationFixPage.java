/*
 * Lets the user pick a begin..end sample range of the track with a RangeSeekBar and start or pause
 * the fix, showing either the selected time span and sample counts or the fix progress.
 * onModelEvent chooses between selection mode (no current index: seek bar enabled, range status)
 * and fixing mode (seek bar disabled, progress status), then lets the base class redraw title and
 * chart. Seek bar moves made by the user go through applyRange, which stores the range and
 * refreshes the chart directly.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.jaygoo.widget.RangeSeekBar;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.TrackData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;

public class RangeElevationFixPage extends ElevationChartPage<ElevationFixModel> {

    RangeElevationFixPage(@NonNull FragmentController<ElevationFixModel, ?> controller) {
        super(controller);
    }

    /**
     * Formats sample times as 24-hour clock times in the device locale.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    private TextView titleView;
    private TextView statusView;
    private TextView fixButton;
    private LineChart chart;

    private RangeSeekBar rangeSeekBar;

    @Override
    LineChart getChart() {
        return this.chart;
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.elevation_fix_page, null);

        chart = (LineChart) findView(layout, R.id.common_chart_line);

        rangeSeekBar = (RangeSeekBar) findView(layout, R.id.ele_fix_range);

        titleView = (TextView) findView(layout, R.id.ele_fix_title);
        statusView = (TextView) findView(layout, R.id.ele_fix_status);
        fixButton = (TextView) findView(layout, R.id.ele_fix_btn);

        rangeSeekBar.setOnRangeChangedListener(new RangeChangeListener());
        fixButton.setOnClickListener(clickListener);

        return layout;
    }

    @Override
    public void onModelEvent(Model.BaseEvent e) {
        ElevationFixModel model = getModel();
        TrackData trackData = model.getGpsData();
        if (model.getCurrent() < 0) {
            rangeSeekBar.setEnabled(true);
            // The bar spans sample indices 0..length-1, so its values map directly to track
            // indices.
            rangeSeekBar.setRange(0f, trackData.length - 1);
            rangeSeekBar.setValue(model.getBeginIndex(), model.getEndIndex());

            // Arguments are the begin time, the time of the sample before endIndex, the sample
            // count end minus begin, and the track length; for example, begin 10 and end 50 on 200
            // samples report 40 of 200.
            statusView.setText(statusView.getContext().getString(R.string.ele_fix_status_select,
                    timeFormat.format(new Date(trackData.getTime(model.getBeginIndex()))),
                    timeFormat.format(new Date(trackData.getTime(model.getEndIndex() - 1))),
                    model.getEndIndex() - model.getBeginIndex(),
                    trackData.length));

            titleView.setText(R.string.ele_fix_title_select_range);
            fixButton.setText(R.string.menu_fix);
        } else {
            rangeSeekBar.setEnabled(false);

            // Progress is 1-based within the range: current 10 with begin 10 reads as 1 of end
            // minus begin.
            statusView.setText(statusView.getContext().getString(R.string.ele_fix_status_fix,
                    timeFormat.format(new Date(trackData.getTime(model.getCurrent()))),
                    model.getCurrent() - model.getBeginIndex() + 1,
                    model.getEndIndex() - model.getBeginIndex()));

            titleView.setText(R.string.ele_fix_title_fixing);
            fixButton.setText(R.string.menu_pause);
        }

        // The base class runs last, after the seek bar and text views have been set for the
        // current mode.
        super.onModelEvent(e);
    }

    @Override
    public void onDestroyView() {
    }

    private void applyRange(int left, int right) {
        ElevationFixModel model = getModel();
        TrackData trackData = model.getGpsData();

        // The right end is forced past the left one so the range is never empty; for example, both
        // thumbs at 30 give the range 30..31.
        model.setRange(left, right <= left ? left + 1 : right);

        statusView.setText(statusView.getContext().getString(R.string.ele_fix_status_select,
                timeFormat.format(new Date(trackData.getTime(model.getBeginIndex()))),
                timeFormat.format(new Date(trackData.getTime(model.getEndIndex() - 1))),
                model.getEndIndex() - model.getBeginIndex(),
                trackData.length));

        updateChartData();
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    private class RangeChangeListener implements RangeSeekBar.OnRangeChangedListener {
        @Override
        public void onRangeChanged(RangeSeekBar view, float left, float right, boolean isFromUser) {
            // Changes not made by the user, such as setValue in onModelEvent, are ignored, so
            // updating the bar does not write the range back into the model.
            if (!isFromUser) {
                return;
            }
            // Float positions are truncated toward zero; for example, 12.8 becomes index 12.
            applyRange((int) left, (int) right);
        }
    }

    private FixButtonListener clickListener = new FixButtonListener();

    private class FixButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ElevationFixPage page = (ElevationFixPage) getOwner();
            if (page == null) {
                return;
            }

            if (getModel().getCurrent() < 0) {
                page.startFix();
            } else {
                page.stopFix();
            }
        }
    }
}
