/*
 * Shows one boolean setting as a switch between a "disable" label and an "enable" label, plus an
 * optional description box. The constructor replaces the container's children with the common
 * switch layout and resolves the four messages to strings once. It also attaches one click
 * listener to the switch and both labels. Every click writes through the KeyedCheckable and then
 * calls refresh, which repaints from the stored value rather than from the widget. stop makes the
 * item ignore clicks and state restoration.
 */
package com.melvario.yomemory.common.config;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.melvario.yomemory.R;

import org.melvario.model.DrawableFactory;
import org.melvario.model.Message2;
import org.melvario.ui.StateHandler;
import org.melvario.util.KeyedCheckable;
import org.melvario.util.ObjectUtils;

public class SwitchItemView implements StateHandler {

    private final ViewGroup container;
    private final View hintBox;
    private final Switch toggle;
    private final TextView hintText;
    private final TextView disableText;
    private final TextView enableText;
    @NonNull
    private final String disableHint;
    @Nullable
    private final String disableDescription;
    @NonNull
    private final String enableHint;
    @Nullable
    private final String enableDescription;
    @NonNull
    private KeyedCheckable setting;

    /**
     * Shared by the switch and both labels; onClick tells them apart by identity.
     */
    private SwitchClickListener clickListener = new SwitchClickListener();

    /**
     * Volatile, so a stop call made on one thread is seen by callbacks running on another.
     */
    private volatile boolean stopped = false;

    public SwitchItemView(@NonNull View container, @NonNull KeyedCheckable setting, @NonNull Message2 disableHint,
            @Nullable Message2 disableDescription, @NonNull Message2 enableHint, @Nullable Message2 enableDescription) {
        this.container = (ViewGroup) container;
        this.setting = setting;

        final View frame = LayoutInflater.from(container.getContext()).inflate(R.layout.common_switch_view, null);
        // Clearing first means a reused container ends up holding exactly one switch layout.
        this.container.removeAllViews();
        this.container
                .addView(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Lookups run through the container after the frame is added, so they find the newly
        // inflated children.
        this.hintBox = container.findViewById(R.id.common_switch_hint_box);
        this.hintText = (TextView) container.findViewById(R.id.common_switch_hint_text);
        this.toggle = (Switch) container.findViewById(R.id.common_switch_status_value);
        this.toggle.setOnClickListener(clickListener);
        this.disableText = (TextView) container.findViewById(R.id.common_switch_status_disable);
        this.enableText = (TextView) container.findViewById(R.id.common_switch_status_enable);
        this.disableHint = DrawableFactory.resolve(disableHint);
        // The descriptions may be null; an empty resolved description makes refresh hide the hint
        // box.
        this.disableDescription = DrawableFactory.resolve(disableDescription);
        this.enableHint = DrawableFactory.resolve(enableHint);
        this.enableDescription = DrawableFactory.resolve(enableDescription);
        // Setting the hint as well means that when refresh blanks this label's text, the label
        // still displays the same string as hint text.
        this.disableText.setHint(this.disableHint);
        this.disableText.setText(this.disableHint);

        this.enableText.setHint(this.enableHint);
        this.enableText.setText(this.enableHint);

        this.disableText.setOnClickListener(clickListener);
        this.enableText.setOnClickListener(clickListener);

        // Initial paint, so the switch and labels match the stored value before any click.
        this.refresh();
    }

    public void refresh() {
        // Reads the stored value each time, so the UI follows the setting even if something else
        // changed it.
        final boolean result = setting.isChecked();
        toggle.setChecked(result);
        if (result) {
            // For example, when checked: the disable label's text is blanked so only its hint
            // shows, the enable label shows its text, and the hint box appears only if
            // enableDescription is non-empty.
            disableText.setText("");
            enableText.setText(enableHint);
            hintBox.setVisibility(ObjectUtils.isEmpty(enableDescription) ? View.GONE : View.VISIBLE);
            hintText.setText(enableDescription);
        } else {
            disableText.setText(disableHint);
            enableText.setText("");
            hintBox.setVisibility(ObjectUtils.isEmpty(disableDescription) ? View.GONE : View.VISIBLE);
            hintText.setText(disableDescription);
        }
    }

    @Override
    public void restoreState(@NonNull Bundle state) {
        if (stopped) {
            return;
        }
        // Restoration redraws from the stored setting; nothing is read from the bundle.
        this.refresh();
    }

    @Override
    public void saveState(@NonNull Bundle outState) {
        if (stopped) {
            return;
        }
    }

    public void stop() {
        this.stopped = true;
    }

    private class SwitchClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (stopped) {
                return;
            }
            // The new value comes from the stored setting, not the widget. The switch flips it
            // (true becomes false), the disable label forces false, and the enable label forces
            // true.
            final boolean current = setting.isChecked();
            final boolean result;
            if (toggle == v) {
                result = !current;
            } else if (disableText == v) {
                result = false;
            } else if (enableText == v) {
                result = true;
            } else {
                // Clicks from any other view are ignored without writing.
                return;
            }
            setting.setChecked(result);
            // Refreshing after the write resyncs the switch, which Android has already toggled on
            // its own click, with the stored value.
            refresh();
        }
    }
}
