/*
 * Shows a dialog with two map lock-tab switches and reports confirmation back to the calling
 * fragment. The static show method builds the dialog with a title argument and attaches it under a
 * fixed tag; onCreateDialog then builds an AlertDialog whose content comes from createView.
 * createView wraps two layout boxes in SwitchItemView objects bound to MapConfig settings, and the
 * first setting posts a LockState event on the default EventBus each time it changes. The wrappers
 * are kept in a list so onDestroyView can stop each one when the dialog view goes away.
 */
package com.melvario.yomemory.common.map.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.config.SwitchItemView;
import com.melvario.yomemory.common.config.SwitchSetting;
import com.melvario.yomemory.common.map.MapConfig;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.melvario.model.Message2;
import org.melvario.mvc.FragmentController;
import org.melvario.ui.dialog.AbstractDialog;

@SuppressWarnings("SameParameterValue")
public class LockTabConfigDialog extends AbstractDialog {
    /**
     * Holds every SwitchItemView made by createView, so onDestroyView can stop each one.
     */
    private final List<SwitchItemView> items = new ArrayList<>();

    /**
     * Returns without showing anything when the controller or its host activity is null, because
     * the title string and fragment manager both come from that controller.
     */
    public static void show(final FragmentController fragment) {
        if (fragment == null) {
            return;
        }
        if (fragment.getHostActivity() == null) {
            return;
        }
        final LockTabConfigDialog dialog = new LockTabConfigDialog();
        final Bundle args = new Bundle();
        args.putString("title", fragment.getString(R.string.page_tab_lock_option_title));
        dialog.setArguments(args);
        dialog.show(fragment.getFragmentManager(), "LockTabConfigDetail");
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        readArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.page_tab_lock_option_title);
        // Confirm passes RESULT_OK with no data intent to the target fragment's onActivityResult.
        // When no target fragment is set, the click only closes the dialog.
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final Fragment target = getTargetFragment();
                if (target == null) {
                    return;
                }
                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            }
        });

        builder.setView(createView());
        return builder.create();
    }

    @SuppressWarnings("deprecation")
    private View createView() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.map_lock_tab_config, null);
        // The first switch's setting is an anonymous subclass, so super stores the value first and
        // a LockState carrying the same checked flag is then posted to every EventBus subscriber.
        items.add(new SwitchItemView(
                view.findViewById(R.id.map_lock_tab_option_box),
                new SwitchSetting.ScopedSwitchSetting(MapConfig.mapCategory, MapConfig.autoLock) {
                    @Override
                    public void setChecked(final boolean checked) {
                        super.setChecked(checked);
                        EventBus.getDefault().post(new LockState(checked));
                    }
                },
                Message2.ofResId(R.string.page_tab_lock_option_manual),
                Message2.ofResId(R.string.page_tab_lock_option_manual_hint),
                Message2.ofResId(R.string.page_tab_lock_option_auto),
                Message2.ofResId(R.string.page_tab_lock_option_auto_hint)
        ));
        items.add(new SwitchItemView(
                view.findViewById(R.id.map_lock_tab_option_show_hint_box),
                MapConfig.getScopedSetting(MapConfig.showHint),
                Message2.ofResId(R.string.page_tab_lock_option_status_hint_off),
                Message2.ofResId(R.string.page_tab_lock_option_status_hint_off_hint),
                Message2.ofResId(R.string.page_tab_lock_option_status_hint_on),
                Message2.ofResId(R.string.page_tab_lock_option_status_hint_on_hint)
        ));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops each switch wrapper after the base view teardown.
        for (final SwitchItemView item : items) {
            item.stop();
        }
    }
}
