/*
 * Shows a dialog for picking how map tag icons behave and saves the choice when the user confirms.
 * createView inflates the layout into a MapTagIconConfig that holds the radio group. Only the
 * confirm button writes anything: it reads the selected id and stores it through an app-level
 * switch setting, which also posts a sticky ModeHolder event.
 */
package com.melvario.yomemory.common.map.config;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.tag.node.FlipMode;
import com.melvario.yomemory.common.book.ui.tag.node.ModeHolder;
import com.melvario.yomemory.common.config.SwitchSetting;
import com.melvario.yomemory.common.map.MapConfig;

import org.simple.eventbus.EventBus;
import org.melvario.ui.dialog.AbstractDialog;
import org.melvario.util.ObjectUtils;

public class MapTagIconConfigDialog extends AbstractDialog {

    private MapTagIconConfig iconView;

    /**
     * App-scoped switch for MapConfig.multiBookIconNewest. Each setChecked call stores the value
     * and then posts a sticky ModeHolder, NEWEST for true and FLIPPER for false, so subscribers
     * registering later still receive the latest mode.
     */
    private final SwitchSetting.AppSwitchSetting newestSwitch =
            new SwitchSetting.AppSwitchSetting(MapConfig.multiBookIconNewest) {
                @Override
                public void setChecked(final boolean checked) {
                    super.setChecked(checked);
                    EventBus.getDefault().postSticky(new ModeHolder(checked ? FlipMode.NEWEST : FlipMode.FLIPPER));
                }
            };

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        readArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.map_tag_icon_config_title);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Only the map_icon_config_newest option counts as true. Any other selected id
                // gives false and FLIPPER. iconView is set in createView, which runs before the
                // dialog exists, so it is filled in by the time this listener runs. The setting is
                // written and the event posted on every confirm, even when nothing changed.
                final boolean isNewest = ObjectUtils.equalsSafe(
                        R.id.map_icon_config_newest, iconView.tagIconGroup.getSelectedId());
                newestSwitch.setChecked(isNewest);
            }
        });

        builder.setView(createView());
        return builder.create();
    }

    private View createView() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.map_tag_icon_config, null);
        iconView = new MapTagIconConfig(view);
        return view;
    }
}
