/*
 * Picks an hour and minute and returns them as epoch milliseconds. onCreateDialog seeds a shared
 * GregorianCalendar from the old value, or from the current time when that value is 0, and clears
 * seconds and milliseconds. It then binds a TimePicker whose changes write hour and minute back
 * into the calendar. collectValue reads that calendar, so the date part of the result comes from
 * the seed.
 */
package org.melvario.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.melvario.R;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.TimeUtil;

public class TimePickDialog extends EditDialog {

    /**
     * Shared by the picker listener and getTimeMillis; holds the seeded date plus the picked hour
     * and minute.
     */
    private GregorianCalendar calendar = new GregorianCalendar();

    @NonNull @Override protected Object readValue(Bundle savedInstanceState) {
        return parseOldValue(savedInstanceState);
    }

    @NonNull @Override protected Object collectValue() {
        return getTimeMillis();
    }

    /**
     * API 23 brought setHour and setMinute; older versions use setCurrentHour and
     * setCurrentMinute. The listener is attached after seeding and mutates the calendar passed in.
     */
    static void setPickerTime(TimePicker picker, final GregorianCalendar calendar) {
        // Init with last selection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            picker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        } else {
            picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            picker.setMinute(calendar.get(Calendar.MINUTE));
        } else {
            picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }

        picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker picker, int hour, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
            }
        });
    }

    @NonNull protected Long parseOldValue(Bundle savedInstanceState) {
        // The 0L fallback is what onCreateDialog treats as having no previous time.
        return ObjectUtils.toLong(savedInstanceState.getString("old_value"), 0L);
    }

    @NonNull protected Long getTimeMillis() {
        return calendar.getTimeInMillis();
    }

    @NonNull
    @Override public Dialog onCreateDialog(Bundle inState) {
        readArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getTitle())
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitResult();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyCancelled();
                    }
                });

        // A non-zero value is a previous pick in milliseconds; 0 seeds the calendar from
        // TimeUtil.now().
        if (0 != (long) value) {
            calendar.setTimeInMillis((long) value);
        } else {
            calendar.setTimeInMillis(TimeUtil.now());
        }
        // Zeroing seconds and milliseconds makes a seed of 10:15:42.300 yield 10:15:00.000.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.common_timepick, null);
        setPickerTime((TimePicker) dialogView.findViewById(R.id.common_TimePicker), calendar);

        builder.setView(dialogView);

        return builder.create();
    }

}
