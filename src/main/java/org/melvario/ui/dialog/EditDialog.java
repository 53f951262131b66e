/*
 * Base for dialogs that edit one value: readArguments loads the old value through readValue, and
 * submitResult compares it with collectValue's result before reporting to the target fragment.
 */
package org.melvario.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import org.melvario.util.ObjectUtils;

public abstract class EditDialog<T> extends AbstractDialog {

	T value;

	protected EditDialog() {
		super();
	}

	@Override
	protected void readArguments() {
		super.readArguments();

		value = readValue(getArguments());
	}
	
	@NonNull
	protected final T getValue() {
		return value;
	}

	@NonNull
	protected abstract T readValue(Bundle args);
	
	@NonNull
	protected abstract T collectValue();

	protected void submitResult() {
		T newValue = collectValue();

		Intent intent = new Intent();
		intent.putExtra("old_value", value == null ? null : String.valueOf(value));
		intent.putExtra("new_value", String.valueOf(newValue));

		// Loosely equal values, such as an old 5 and a new 5, report RESULT_FIRST_USER; different
		// values report RESULT_OK.
		getTargetFragment().onActivityResult(getTargetRequestCode(),
		                                     ObjectUtils.equalsLoosely(value, newValue) ?
		                                     Activity.RESULT_FIRST_USER : Activity.RESULT_OK, intent);
	}
}
