package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for the picker library's options picker (com.bigkoo pickerview is not served by the
 * registry): a dialog at the bottom of the screen with up to three wheels, each followed by its
 * label, and cancel and confirm buttons. With {@link #setPicker} the second wheel lists the
 * options of the first wheel's choice and the third those of the first two; with
 * {@link #setNPicker} the wheels are independent. A null list leaves its wheel out. Confirming
 * closes the dialog and hands the chosen indexes to the listener; cancelling only closes it.
 */
public class OptionsPickerView<T> {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private final int[] selected = new int[3];
        private final boolean[] cyclic = new boolean[3];
        private final String[] labels = {"", "", ""};
        private Integer submitColor;
        private Integer cancelColor;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setSelectOptions(int option1, int option2) {
            return setSelectOptions(option1, option2, 0);
        }

        public Builder setSelectOptions(int option1, int option2, int option3) {
            selected[0] = option1;
            selected[1] = option2;
            selected[2] = option3;
            return this;
        }

        public Builder setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
            cyclic[0] = cyclic1;
            cyclic[1] = cyclic2;
            cyclic[2] = cyclic3;
            return this;
        }

        public Builder setLabels(String label1, String label2, String label3) {
            labels[0] = label1;
            labels[1] = label2;
            labels[2] = label3;
            return this;
        }

        public Builder setSubmitColor(int color) {
            submitColor = color;
            return this;
        }

        public Builder setCancelColor(int color) {
            cancelColor = color;
            return this;
        }

        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<>(this);
        }
    }

    private final Builder builder;
    private final Dialog dialog;
    private final NumberPicker[] wheels = new NumberPicker[3];
    private final TextView[] labelViews = new TextView[3];
    private List<List<T>> linked2;
    private List<List<List<T>>> linked3;

    private OptionsPickerView(final Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        // The picker lives in an Android Dialog here; the library by default attaches its view to
        // the activity's decor view and uses a dialog only when asked to.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText("取消");
        Button submit = new Button(context);
        submit.setText("确定");
        if (builder.cancelColor != null) {
            cancel.setTextColor(builder.cancelColor);
        }
        if (builder.submitColor != null) {
            submit.setTextColor(builder.submitColor);
        }
        View space = new View(context);
        bar.addView(cancel);
        bar.addView(space, new LinearLayout.LayoutParams(0, 1, 1f));
        bar.addView(submit);
        root.addView(bar);

        LinearLayout wheelBox = new LinearLayout(context);
        wheelBox.setGravity(Gravity.CENTER);
        for (int i = 0; i < 3; i++) {
            final int index = i;
            wheels[i] = new NumberPicker(context);
            wheels[i].setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            wheels[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    onWheelChanged(index);
                }
            });
            labelViews[i] = new TextView(context);
            labelViews[i].setText(builder.labels[i]);
            wheelBox.addView(wheels[i]);
            wheelBox.addView(labelViews[i]);
        }
        root.addView(wheelBox);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, the reverse of the library,
                // which hands over the chosen indexes first and then dismisses.
                dialog.dismiss();
                builder.listener.onOptionsSelect(indexOf(0), indexOf(1), indexOf(2), v);
            }
        });
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
        }
    }

    /**
     * Linked lists: options2.get(i) are the choices under options1's i-th, and options3.get(i).get(j)
     * those under both.
     */
    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        this.linked2 = options2;
        this.linked3 = options3;
        fill(0, options1, builder.selected[0]);
        fillLinked(builder.selected[1], builder.selected[2]);
    }

    /**
     * Independent lists; a null one leaves its wheel out.
     */
    public void setNPicker(List<T> options1, List<T> options2, List<T> options3) {
        this.linked2 = null;
        this.linked3 = null;
        fill(0, options1, builder.selected[0]);
        fill(1, options2, builder.selected[1]);
        fill(2, options3, builder.selected[2]);
    }

    public void show() {
        dialog.show();
    }

    private void onWheelChanged(int wheel) {
        if (linked2 == null) {
            return;
        }
        // A new choice on a wheel restarts the wheels that depend on it at their first option.
        fillLinked(wheel == 0 ? 0 : indexOf(1), 0);
    }

    private void fillLinked(int selected2, int selected3) {
        int first = indexOf(0);
        fill(1, linked2 == null || first >= linked2.size() ? null : linked2.get(first), selected2);
        int second = indexOf(1);
        List<List<T>> under = linked3 == null || first >= linked3.size() ? null : linked3.get(first);
        fill(2, under == null || second >= under.size() ? null : under.get(second), selected3);
    }

    private void fill(int wheel, List<T> items, int selected) {
        NumberPicker picker = wheels[wheel];
        boolean shown = items != null && !items.isEmpty();
        picker.setVisibility(shown ? View.VISIBLE : View.GONE);
        labelViews[wheel].setVisibility(shown ? View.VISIBLE : View.GONE);
        if (!shown) {
            return;
        }
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(items.get(i));
        }
        // The old names go first, so a shorter list never meets a larger maximum.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(names.length - 1);
        picker.setDisplayedValues(names);
        picker.setValue(Math.max(0, Math.min(selected, names.length - 1)));
        picker.setWrapSelectorWheel(builder.cyclic[wheel]);
    }

    private int indexOf(int wheel) {
        return wheels[wheel].getVisibility() == View.VISIBLE ? wheels[wheel].getValue() : 0;
    }
}
