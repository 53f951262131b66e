/*
 * Date-and-time picker dialog that produces epoch milliseconds. One calendar is seeded from the
 * old value or the current time and handed to the shared date and time picker helpers. On confirm
 * the calendar's millis go out through EditDialog.submitResult.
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
import android.widget.TimePicker;

import java.util.GregorianCalendar;

import org.melvario.R;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.TimeUtil;

public class DateTimePickDialog extends EditDialog<Long> {
	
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
	
	@NonNull
	protected Long parseOldValue(Bundle args) {
		// Parses like DatePickDialog: the string "old_value" extra, 0 when absent, and 0 later
		// means now.
		return ObjectUtils.toLong(args.getString("old_value"), 0L);
	}
	
	@NonNull
	protected Long getCurrentMillis() {
		return calendar.getTimeInMillis();
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Fills the title and value first, because the branch on value below depends on it.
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
		
		View dtp =
			LayoutInflater.from(getActivity()).inflate(R.layout.common_datetimepick, null);
		
		DatePicker datePicker =
			(DatePicker)dtp.findViewById(R.id.common_DatePicker);
		TimePicker timePicker =
			(TimePicker)dtp.findViewById(R.id.common_TimePicker);
		
		if (0 != value) {
			calendar.setTimeInMillis(value);
		} else {
			calendar.setTimeInMillis(TimeUtil.now());
		}
		// Only seconds and milliseconds are cleared; hour and minute stay, so the time picker
		// starts at the old or current time.
		calendar.set(GregorianCalendar.SECOND, 0);
		calendar.set(GregorianCalendar.MILLISECOND, 0);
		
		// Both helpers receive this one calendar, which getCurrentMillis reads on confirm.
		DatePickDialog.initPicker(datePicker, calendar);
		TimePickDialog.setPickerTime(timePicker, calendar);
		
		builder.setView(dtp);
		
		return builder.create();

	}
	
}
