package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's legend (MPAndroidChart is not served by the registry): one entry
 * per data set, a coloured form and the set's label, in a row that wraps when asked, above the
 * chart or inside it.
 */
public class Legend extends ComponentBase {

    public enum LegendPosition {
        ABOVE_CHART_CENTER, BELOW_CHART_CENTER
    }

    public enum LegendForm {
        SQUARE, CIRCLE
    }

    private LegendPosition position = LegendPosition.BELOW_CHART_CENTER;
    private LegendForm form = LegendForm.SQUARE;
    private boolean wordWrap;
    private boolean drawInside;
    private float xEntrySpace = 6f;
    private float yEntrySpace = 0f;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setWordWrapEnabled(boolean enabled) {
        wordWrap = enabled;
    }

    public void setDrawInside(boolean enabled) {
        drawInside = enabled;
    }

    /** In dp. */
    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    /** In dp. */
    public void setYEntrySpace(float space) {
        yEntrySpace = space;
    }

    public LegendPosition getPosition() {
        return position;
    }

    public LegendForm getForm() {
        return form;
    }

    public boolean isWordWrapEnabled() {
        return wordWrap;
    }

    public boolean isDrawInsideEnabled() {
        return drawInside;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }

    public float getYEntrySpace() {
        return yEntrySpace;
    }
}
