/*
 * Integer input dialog bounded by its "min" and "max" arguments. A seek bar and a text field edit
 * the same number: the bar's progress is the offset from min, text edits move the bar, drags
 * rewrite the text, and confirm returns the parsed text. The keyboard is hidden before either
 * result is reported.
 */
package org.melvario.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.melvario.R;
import org.melvario.mvc.FlagPair;
import org.melvario.ui.KeyboardUtils;
import org.melvario.util.ObjectUtils;

public class IntInputDialog extends EditDialog<Integer> {

	private TextView titleView;
	private TextView valueView;
	private SeekBar seekBar;
	/**
	 * Shared by both listeners; current holds the latest number from either control.
	 */
	private final Range range = new Range();

	@NonNull
	@Override
	protected Integer readValue(Bundle args) {
		return parseOldValue(args);
	}

	@NonNull
	@Override
	protected Integer collectValue() {
		return getInputValue();
	}

	@Override
	protected void submitResult() {
		// Hides the keyboard tied to valueView before the result goes out.
		hideKeyboard();

		super.submitResult();
	}

	@Override
	protected void notifyCancelled() {
		hideKeyboard();

		super.notifyCancelled();
	}
	
	@Override
	protected void readArguments() {
		Bundle args = getArguments();
		if (args != null) {
			// Bounds are read before super.readArguments, because that call runs parseOldValue,
			// which clamps against them.
			range.min = args.getInt("min", 0);
			range.max = args.getInt("max", 100);
		}

		range.current = range.min;
		super.readArguments();
	}

	@NonNull
	protected Integer parseOldValue(Bundle args) {
		int v = args.getInt("old_value", 0);
		// Clamps the old value into range: with min 0 and max 100, an old value of 120 becomes
		// 100.
		if (v < range.min) {
			v = range.min;
		} else if (v > range.max) {
			v = range.max;
		}
		return v;
	}

	@NonNull
	protected Integer getInputValue() {
		// Returns the typed text as an int, with the starting value as the fallback passed to
		// ObjectUtils.toLong; the cast truncates the long.
		return (int)ObjectUtils.toLong(valueView.getText().toString(), getValue());
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		readArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.confirm,
		                          new DialogInterface.OnClickListener() {

			                          @Override
			                          public void onClick(DialogInterface dialog, int which) {
				                          submitResult();
			                          }

		                          });

		builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				notifyCancelled();
			}

		});

		View v =
			LayoutInflater.from(getActivity()).inflate(R.layout.common_int_pick, null);

		titleView = (TextView)v.findViewById(R.id.common_int_title);
		titleView.setText(getTitle());

		seekBar = (SeekBar)v.findViewById(R.id.common_int_seek_bar);
		// Progress is the offset from min: with min 10 and max 50 the bar spans 0 to 40, and a
		// value of 25 sits at 15.
		seekBar.setMax(range.max - range.min);
		seekBar.setProgress(getValue() - range.min);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setProgress from the text watcher arrives with fromUser false and is ignored,
				// which keeps the two listeners from feeding each other.
				if (!fromUser) return;

				range.current = range.min + progress;
				valueView.setText(String.valueOf(range.current));
			}

		});

		valueView = (TextView)v.findViewById(R.id.common_int_value);
		valueView.setText(String.valueOf(getValue()));
		valueView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// current itself is the fallback passed to ObjectUtils.toLong, and the bar follows
				// the new offset from min.
				range.current = (int)ObjectUtils.toLong(s, range.current);
				seekBar.setProgress(range.current - range.min);
			}

		});

		builder.setView(v);

		return builder.create();
	}

	private void hideKeyboard() {
		final FragmentActivity activity = getActivity();
		// A detached dialog has no activity and skips hiding the keyboard.
		if (activity == null) return;

		KeyboardUtils.hideKeyboard(activity, valueView);
	}

	private class Range extends FlagPair {
		int min, max, current;
	}

}
