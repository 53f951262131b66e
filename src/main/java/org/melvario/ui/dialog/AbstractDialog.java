/*
 * Base dialog fragment that reads its title from its arguments, reports cancellation to its target
 * fragment, and hands out its activity only while UiUtil reports it alive.
 */
package org.melvario.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.melvario.ui.ActivityProvider;
import org.melvario.ui.UiUtil;

public class AbstractDialog extends DialogFragment implements ActivityProvider {
	
	private String title;
	
	protected void readArguments() {
		Bundle args = getArguments();
		// A missing "title" key gives an empty title; with no arguments at all the title stays
		// null.
		if (args != null) setTitle(args.getString("title", ""));
	}
	
	protected String getTitle() {
		return title;
	}
	
	protected void setTitle(String title) {
		this.title = title;
	}

	protected void notifyCancelled() {
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
	}
	
	@Override
	public Activity provideActivity() {
		final Activity activity = getActivity();
		return UiUtil.isActivityAlive(activity) ? activity : null;
	}
	
}
