/*
 * Lets the user pick an hour and minute offset for imported tracks and shows it. createView binds
 * the offset label and two buttons, and it hides the reset button. The fix button opens a
 * two-wheel picker whose selection is written into the TrackTimezoneSettings model, and the reset
 * button sets both offsets to zero. Every change, including model events, ends in
 * refreshTimezoneText, which rebuilds the label and shows the reset button only for a nonzero
 * offset. createView must run before any refresh, because the refresh writes to the views it looks
 * up.
 */
package com.melvario.yomemory.common.book.ui.track;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.gps.GpsImportView;

import java.util.ArrayList;
import java.util.List;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;

public class TrackImportTimezoneFragment extends GpsImportView<TrackTimezoneSettings> {

	/**
	 * These lists hold the picker wheel values, and a wheel index maps to its offset through them,
	 * so hour index 0 is -11 and a minute index equals its minute.
	 */
	private final List<Integer> hourOffsets = new ArrayList<Integer>(25);
	private final List<Integer> minuteOffsets = new ArrayList<Integer>(60);

	private TextView timezoneValueView;
	private View timezoneResetButton;
	private View timezoneFixButton;

	public TrackImportTimezoneFragment(@NonNull final FragmentController<TrackTimezoneSettings, ?> controller) {
		super(controller);
		// Fills in hours -11 to 11 (23 values) and minutes 0 to 59.
		for (int i = -11; i <= 11; i++) {
			this.hourOffsets.add(i);
		}
		for (int i = 0; i <= 59; i++) {
			this.minuteOffsets.add(i);
		}
	}

	@Override
	public ViewGroup createView(@NonNull final LayoutInflater inflater, final ViewGroup container) {
		final ViewGroup view = super.createView(inflater, container);
		this.timezoneValueView = (TextView) findView(view, R.id.track_import_timezone_fix_value);
		this.timezoneResetButton = findView(view, R.id.track_import_timezone_reset_btn);
		// Stays hidden until refreshTimezoneText sees a nonzero offset.
		this.timezoneResetButton.setVisibility(View.GONE);
		this.timezoneResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final TrackTimezoneSettings settings = getModel();
				settings.setHourOffset(0);
				settings.setMinuteOffset(0);
				refreshTimezoneText();
			}
		});
		this.timezoneFixButton = findView(view, R.id.track_import_timezone_fix_btn);
		this.timezoneFixButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				getOffsetTypeId();
			}
		});
		return view;
	}

	@Override
	public void onModelEvent(final Model.BaseEvent event) {
		super.onModelEvent(event);
		refreshTimezoneText();
	}

	@Override
	protected LayoutConfig getLayoutConfig() {
		return new LayoutConfig(
				R.layout.track_import,
				R.id.track_import_gps_offset,
				R.id.track_import_dir_pick,
				R.id.track_import_dir_value);
	}

	void getOffsetTypeId() {
		final TrackImportPage page = (TrackImportPage) getOwner();
		if (page == null) {
			return;
		}
		final TrackTimezoneSettings settings = getModel();
		// picker index 0 stands for an hour offset of -11
		final int hourIndex = settings.getHourOffset() + 11;
		final int minuteIndex = settings.getMinuteOffset();

		final OptionsPickerView.Builder optionsPickerBuilder = new OptionsPickerView.Builder(page.getContext(),
				new OptionsPickerView.OnOptionsSelectListener() {
					@Override
					public void onOptionsSelect(final int hourIndex, final int minuteIndex, final int thirdIndex,
							final View v) {
						// Indices are turned back into offsets through the same lists the wheels
						// show, so the model receives hours from -11 to 11 and minutes from 0 to
						// 59.
						settings.setHourOffset(hourOffsets.get(hourIndex));
						settings.setMinuteOffset(minuteOffsets.get(minuteIndex));
						refreshTimezoneText();
					}
				});
		optionsPickerBuilder.setSelectOptions(hourIndex, minuteIndex)
				.setCyclic(true, true, true)
				.setLabels(page.getString(R.string.track_data_import_timezone_hour),
						page.getString(R.string.track_data_import_timezone_minute), "")
				.setSubmitColor(page.getContext().getResources().getColor(R.color.colorAccent))
				.setCancelColor(page.getContext().getResources().getColor(R.color.colorAccent))
				.build();
		final OptionsPickerView optionsPicker = optionsPickerBuilder.build();
		optionsPicker.setNPicker(hourOffsets, minuteOffsets, null);
		optionsPicker.show();
	}

	private void refreshTimezoneText() {
		final TrackTimezoneSettings settings = getModel();
		final int hourOffset = settings.getHourOffset();
		final int minuteOffset = settings.getMinuteOffset();
		final String displayText;
		// A zero offset shows an empty label. Otherwise, hour 3 and minute 30 give "+3:30", and
		// hour -5 and minute 7 give "-5:07". Hour 0 and minute 45 give "0:45" with no sign, since
		// the sign follows the hour only.
		if (hourOffset == 0 && minuteOffset == 0) {
			displayText = "";
			this.timezoneResetButton.setVisibility(View.GONE);
		} else {
			displayText = (hourOffset > 0 ? "+" : (hourOffset == 0 ? "" : "-"))
					+ Math.abs(hourOffset) + ":"
					+ (minuteOffset >= 10 ? minuteOffset : "0" + minuteOffset);
			this.timezoneResetButton.setVisibility(View.VISIBLE);
		}
		this.timezoneValueView.setText(displayText);
	}

	@Override
	public void onDestroyView() {
	}
}
