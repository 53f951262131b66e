/*
 * Date-only picker dialog that produces epoch milliseconds at local midnight. The old value, or
 * the current time when that value is 0, seeds one calendar. The picker writes each change back
 * into that calendar, and confirm reports the calendar's millis through EditDialog.submitResult.
 */
package org.melvario.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.melvario.R;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.TimeUtil;

public class DatePickDialog extends EditDialog<Long> {
	
	private GregorianCalendar calendar = new GregorianCalendar();
	
	@NonNull
	@Override
	protected Long readValue(Bundle args) {
		return parseOldValue(args);
	}
	
	@NonNull
	@Override
	protected Long collectValue() {
		return getCurrentMillis();
	}
	
	/**
	 * Shared with DateTimePickDialog: seeds the picker from the calendar and writes every picked
	 * date back into that same calendar, so collectValue later reads the user's choice. Only year,
	 * month and day change; other fields keep what the caller set. Month is zero-based on both
	 * sides.
	 */
	static void initPicker(DatePicker picker, final GregorianCalendar calendar) {
		picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
		            calendar.get(Calendar.DAY_OF_MONTH),
		            new DatePicker.OnDateChangedListener() {
			            @Override
			            public void onDateChanged(DatePicker view, int year, int monthOfYear,
			                                      int dayOfMonth) {
				            calendar.set(year, monthOfYear, dayOfMonth);
			            }
		            });
	}

	@NonNull
	protected Long parseOldValue(Bundle args) {
		// The old value arrives as a string; a missing key maps to the default 0, which
		// onCreateDialog treats as no date.
		return ObjectUtils.toLong(args.getString("old_value"), 0L);
	}
	
	@NonNull
	protected Long getCurrentMillis() {
		return calendar.getTimeInMillis();
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Must run first so the title and value are set before the builder and the calendar use
		// them.
		readArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getTitle()).setPositiveButton(R.string.confirm,
		                                               new DialogInterface.OnClickListener() {
			                                               public void onClick(
				                                               DialogInterface dialog, int id) {
				                                               submitResult();
			                                               }
		                                               }).setNeutralButton(
			R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					notifyCancelled();
				}
			});
		
		if (0 != value) {
			calendar.setTimeInMillis(value);
		} else {
			calendar.setTimeInMillis(TimeUtil.now());
		}

		// Truncates to local midnight, so two picks of the same day give equal millis.
		calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
		calendar.set(GregorianCalendar.MINUTE, 0);
		calendar.set(GregorianCalendar.SECOND, 0);
		calendar.set(GregorianCalendar.MILLISECOND, 0);
		
		View dtp =
			LayoutInflater.from(getActivity()).inflate(R.layout.common_datepick, null);
		
		DatePicker picker = (DatePicker)dtp.findViewById(R.id.common_DatePicker);
		initPicker(picker, calendar);
		
		builder.setView(dtp);
		
		return builder.create();
		
	}
	
}
