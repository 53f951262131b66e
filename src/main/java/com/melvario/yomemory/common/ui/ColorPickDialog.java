/*
 * Shows a color-picker dialog whose edited value is an ARGB int. The old color comes from the
 * "old_value" argument. The wheel and its SV, saturation, value and opacity bars update the
 * current color, and confirming returns that color through the EditDialog flow. Up to eight
 * recently confirmed colors are kept in a persisted history and shown as swatches; tapping one
 * loads its color into the wheel. The history is loaded from settings in readArguments and saved
 * whenever it changes. It is reset to two resource colors when nothing is stored or when the reset
 * button is pressed.
 */
package com.melvario.yomemory.common.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import org.melvario.ui.SelectionGroup;
import org.melvario.ui.Selectable2;
import org.melvario.ui.ViewBinder;
import org.melvario.ui.dialog.EditDialog;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

public class ColorPickDialog extends EditDialog implements ColorPicker.OnColorChangedListener {

    /**
     * One drawable binding applied to every swatch's color box, giving its normal and selected
     * backgrounds.
     */
    private static final
    ViewBinder.BindingSpec[] colorBoxSpecs = new ViewBinder.BindingSpec[]{
            new ViewBinder.BindingSpec.DrawableSpec(
                    R.id.common_color_picker_color_box,
                    BookNavigator.shadowDrawable,
                    BookNavigator.shadowSelectedDrawable
            )
    };

    /**
     * Per-dialog state shared by the listeners: the starting color, the current color and the
     * history list.
     */
    private final ColorState state = new ColorState();
    private ColorPicker colorPicker;
    private TextView oldColorText;
    private TextView nowColorText;
    private View[] historyViews;

    @Override
    @NonNull
    protected Object readValue(Bundle savedInstanceState) {
        // readOldColor also seeds state.nowColor, so collectValue returns the old color if the
        // user never touches the wheel.
        return readOldColor(savedInstanceState);
    }

    @Override
    @NonNull
    protected Object collectValue() {
        return getCurrentColor();
    }

    @Override
    protected void readArguments() {
        super.readArguments();
        state.history.clear();
        // History is reread from settings each time arguments are read, replacing whatever the
        // list held before.
        state.history.addAll(ColorPickPrefs.loadHistory());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must run first, because refreshHistoryViews below reads state.history, which this call
        // fills.
        readArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // title
        builder.setTitle(getTitle())
                // positive button
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitResult();
                    }
                })
                // neutral button
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyCancelled();
                    }
                });
        // content view
        final View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.common_color_picker, null);
        oldColorText = (TextView) contentView.findViewById(R.id.common_color_picker_old_color);
        nowColorText = (TextView) contentView.findViewById(R.id.common_color_picker_now_color);
        colorPicker = (ColorPicker) contentView.findViewById(R.id.common_color_picker);
        SVBar sVBar = (SVBar) contentView.findViewById(R.id.common_color_picker_sv);
        SaturationBar saturationBar = (SaturationBar) contentView.findViewById(R.id.common_color_picker_saturation);
        ValueBar valueBar = (ValueBar) contentView.findViewById(R.id.common_color_picker_value);
        OpacityBar opacityBar = (OpacityBar) contentView.findViewById(R.id.common_color_picker_opacity);
        // Wheel and bars are linked in both directions so that changing either one updates the
        // other.
        colorPicker.addSVBar(sVBar);
        colorPicker.addSaturationBar(saturationBar);
        colorPicker.addValueBar(valueBar);
        colorPicker.addOpacityBar(opacityBar);
        sVBar.setColorPicker(colorPicker);
        saturationBar.setColorPicker(colorPicker);
        valueBar.setColorPicker(colorPicker);
        opacityBar.setColorPicker(colorPicker);
        // text
        oldColorText.setText(Integer.toHexString(state.oldColor).toUpperCase());
        nowColorText.setText(Integer.toHexString(state.oldColor).toUpperCase());
        oldColorText.setBackgroundColor(state.oldColor);
        nowColorText.setBackgroundColor(state.oldColor);
        colorPicker.setColor(state.oldColor);
        colorPicker.setOldCenterColor(state.oldColor);
        // The wheel's old-color half is hidden because the separate old-color label already shows
        // that color.
        colorPicker.setShowOldCenterColor(false);
        // From here on, every change made on the wheel or a bar goes to onColorChanged.
        colorPicker.setOnColorChangedListener(this);
        // history select
        historyViews = new View[]{
                contentView.findViewById(R.id.common_color_picker_history_1),
                contentView.findViewById(R.id.common_color_picker_history_2),
                contentView.findViewById(R.id.common_color_picker_history_3),
                contentView.findViewById(R.id.common_color_picker_history_4),
                contentView.findViewById(R.id.common_color_picker_history_5),
                contentView.findViewById(R.id.common_color_picker_history_6),
                contentView.findViewById(R.id.common_color_picker_history_7),
                contentView.findViewById(R.id.common_color_picker_history_8)
        };
        // Reset writes the default history to settings at once, so it persists even if the dialog
        // is then cancelled.
        contentView.findViewById(R.id.common_color_picker_history_reset_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickPrefs.initDefaultHistory(state.history);
                refreshHistoryViews();
            }
        });
        refreshHistoryViews();
        // Binds the box drawables to each swatch. The listener returns false for changes not made
        // by the user; when the user checks a box, its color is loaded.
        SelectionGroup.createFromBindings(
                colorBoxSpecs,
                R.id.common_color_picker_color_box,
                new Selectable2.OnCheckChangeListener<Integer>() {
                    @Override
                    public boolean onCheckChanged(Selectable2<Integer> box, boolean isChecked, boolean fromUser) {
                        if (!fromUser) {
                            return false;
                        }
                        if (isChecked) {
                            onHistoryClicked(contentView.findViewById(box.getId()));
                        }
                        return true;
                    }
                },
                historyViews);
        builder.setView(contentView);
        return builder.create();
    }

    @NonNull
    protected Integer readOldColor(Bundle args) {
        if (args == null) {
            // With no arguments the result is 0, and state keeps its TRANSPARENT defaults.
            return 0;
        }
        state.oldColor = args.getInt("old_value", 0);
        state.nowColor = state.oldColor;
        return state.oldColor;
    }

    @NonNull
    protected Integer getCurrentColor() {
        return state.nowColor;
    }

    @Override
    protected void submitResult() {
        // The confirmed color moves to the front of the history before the base class delivers the
        // result; cancelling does not change the history.
        ColorPickPrefs.pushHistory(state.history, getCurrentColor());
        super.submitResult();
    }

    private void onHistoryClicked(View v) {
        // The tag is the history index set in refreshHistoryViews. The bounds check ignores a
        // swatch whose index lies past the current list, for example after a reset shrinks the
        // list to two.
        int index = (int) v.getTag();
        if (index >= state.history.size()) {
            return;
        }
        int color = state.history.get(index);
        colorPicker.setColor(color);
        // Calling onColorChanged directly keeps state.nowColor and the label in step with the
        // color just set on the wheel.
        onColorChanged(color);
    }

    @Override
    public void onColorChanged(int color) {
        state.nowColor = color;
        nowColorText.setBackgroundColor(state.nowColor);
        nowColorText.setText(Integer.toHexString(state.nowColor).toUpperCase());
    }

    private void refreshHistoryViews() {
        // Shows the first history.size() swatches, each tagged with its index and tinted with its
        // color, and makes the rest INVISIBLE so their slots keep their space.
        for (int i = 0; i < historyViews.length; i++) {
            if (i >= state.history.size()) {
                historyViews[i].setVisibility(View.INVISIBLE);
            } else {
                historyViews[i].setTag(i);
                historyViews[i].setVisibility(View.VISIBLE);
                historyViews[i].findViewById(R.id.common_color_picker_color_value)
                        .setBackgroundColor(state.history.get(i));
            }
        }
    }

    private class ColorState {
        private int oldColor = Color.TRANSPARENT;
        private int nowColor = Color.TRANSPARENT;
        private List<Integer> history = new ArrayList<>();
    }

    private static class ColorPickPrefs {
        /**
         * Settings namespace and key under which the history is stored as a comma-joined string;
         * the default value is empty.
         */
        public static final SettingsStore.TangramId logTag = new SettingsStore.TangramId("ColorPick");
        public static final SettingsStore.Pref<String> historyPref =
                new SettingsStore.Pref.StringPref("History", "list", "");

        @NonNull
        static List<Integer> loadHistory() {
            String histories = SettingsStore.getTangramSettings(logTag).get(historyPref);
            long[] rawHistory = ObjectUtils.Joiner.parseLongs(histories);
            List<Integer> history = new ArrayList<>();
            // When parsing yields no values, the defaults are used and saved immediately.
            if (CollectionUtils.isEmpty(rawHistory)) {
                initDefaultHistory(history);
            } else {
                for (long color : rawHistory) {
                    // Each value is narrowed to int, keeping the 32 bits that hold the ARGB color;
                    // a negative stored int such as -16777216 comes back unchanged.
                    history.add((int) color);
                }
            }
            return history;
        }

        private static void saveHistory(@NonNull List<Integer> history) {
            SettingsStore.getTangramSettings(logTag)
                    .set(historyPref, ObjectUtils.Joiner.join(",", history));
        }

        private static void initDefaultHistory(@NonNull List<Integer> history) {
            history.clear();
            Resources res = YomApp.getApp().getResources();
            history.add(res.getColor(R.color.map_route_color));
            history.add(res.getColor(R.color.map_track_color));
            saveHistory(history);
        }

        private static void pushHistory(@NonNull List<Integer> history, int color) {
            // The Integer cast selects remove(Object), which deletes an equal color rather than
            // the element at index color, so picking a color again moves it to the front instead
            // of duplicating it.
            history.remove((Integer) color);
            history.add(0, color);
            // Keeps the eight newest entries: pushing a new color onto a full list of eight gives
            // nine, and the oldest is dropped.
            if (history.size() > 8) {
                List<Integer> latest = new ArrayList<>(history.subList(0, 8));
                history.clear();
                history.addAll(latest);
            }
            saveHistory(history);
        }
    }

}
