package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's chart base (MPAndroidChart is not served by the registry): a view
 * that holds the data, the x axis and the legend. Without entries it shows the no-data text and
 * its description; with them, the legend, the chart that a subclass draws below or over it, and
 * the description in the bottom right corner.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final XAxis xAxis = new XAxis();
    protected final Legend legend = new Legend();
    protected T data;
    private String description = "";
    private String noDataText = "No chart data available.";
    private String noDataTextDescription;
    protected boolean touchEnabled = true;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public T getData() {
        return data;
    }

    /** Call after changing the data's entries, so the chart takes their new extent. */
    public void notifyDataSetChanged() {
        // Here this only redraws, whereas in the library this method is abstract and each chart
        // recalculates its ranges and offsets in it.
        invalidate();
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Draws the chart itself between top and bottom. */
    protected abstract void drawChart(Canvas canvas, float top, float bottom);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        if (data == null || data.getExtent() == null) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(12));
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            if (noDataTextDescription != null) {
                canvas.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f + dp(16), paint);
            }
            return;
        }
        float legendHeight = legend.isDrawInsideEnabled() ? 0 : measureLegend(getWidth());
        // Any position other than above-centre puts the legend below the chart with its rows
        // centred, whereas the library also places it to the left, to the right or beside the
        // chart as its position asks.
        boolean above = legend.getPosition() == Legend.LegendPosition.ABOVE_CHART_CENTER;
        float top = getPaddingTop() + (above ? legendHeight : 0);
        float bottom = getHeight() - getPaddingBottom() - (above ? 0 : legendHeight);
        drawChart(canvas, top, bottom);
        drawLegend(canvas, above ? getPaddingTop() : bottom);
        if (!description.isEmpty()) {
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(dp(8));
            canvas.drawText(description, getWidth() - getPaddingRight() - dp(4),
                    getHeight() - getPaddingBottom() - dp(4), paint);
        }
    }

    /** The legend's rows, each a list of data sets, as they fit in the width. */
    private List<List<IDataSet>> legendRows(float width) {
        List<List<IDataSet>> rows = new ArrayList<>();
        List<IDataSet> row = new ArrayList<>();
        float used = 0;
        paint.setTextSize(dp(legend.getTextSize()));
        for (Object set : data.getDataSets()) {
            IDataSet dataSet = (IDataSet) set;
            float entry = legendEntryWidth(dataSet);
            if (legend.isWordWrapEnabled() && !row.isEmpty() && used + entry > width) {
                rows.add(row);
                row = new ArrayList<>();
                used = 0;
            }
            row.add(dataSet);
            used += entry + dp(legend.getXEntrySpace());
        }
        if (!row.isEmpty()) {
            rows.add(row);
        }
        return rows;
    }

    private float legendEntryWidth(IDataSet set) {
        String label = set.getLabel() == null ? "" : set.getLabel();
        return dp(legend.getTextSize()) + dp(4) + paint.measureText(label);
    }

    private float legendRowHeight() {
        return dp(legend.getTextSize()) * 1.5f + dp(legend.getYEntrySpace());
    }

    private float measureLegend(float width) {
        return legendRows(width).size() * legendRowHeight() + dp(legend.getYOffset());
    }

    private void drawLegend(Canvas canvas, float top) {
        float form = dp(legend.getTextSize());
        float y = top + dp(legend.getYOffset());
        for (List<IDataSet> row : legendRows(getWidth())) {
            float rowWidth = -dp(legend.getXEntrySpace());
            for (IDataSet set : row) {
                rowWidth += legendEntryWidth(set) + dp(legend.getXEntrySpace());
            }
            float x = (getWidth() - rowWidth) / 2f;
            for (IDataSet set : row) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                // Every form but a circle is drawn as a square here; the library also draws line
                // forms.
                if (legend.getForm() == Legend.LegendForm.CIRCLE) {
                    canvas.drawCircle(x + form / 2, y + form / 2, form / 2, paint);
                } else {
                    canvas.drawRect(x, y, x + form, y + form, paint);
                }
                paint.setColor(legend.getTextColor());
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(set.getLabel() == null ? "" : set.getLabel(), x + form + dp(4), y + form, paint);
                x += legendEntryWidth(set) + dp(legend.getXEntrySpace());
            }
            y += legendRowHeight();
        }
    }
}
