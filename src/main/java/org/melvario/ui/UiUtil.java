/*
 * Static helpers that show dialogs, toasts, snackbars and popup menus, detect a double back tap
 * for exiting, and run work on the main thread or on a new thread. init must run first: it stores
 * the Application used to create toasts and reads three theme colours into static fields. Most
 * dialog helpers pack their texts into a Bundle, set a target fragment and request code so the
 * answer returns through onActivityResult, and show the dialog through a fragment manager. Toasts,
 * snackbars and delayed work go through runOnThread, which reaches the main thread through the
 * static mainHandler. The current toast, the current snackbar and the per-tag tap times are shared
 * static state.
 */
package org.melvario.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import java.io.Serializable;
import java.util.WeakHashMap;

import org.melvario.R;
import org.melvario.app.YoActivity;
import org.melvario.model.DrawableFactory;
import org.melvario.model.Message2;
import org.melvario.mvc.FragmentController;
import org.melvario.ui.dialog.DatePickDialog;
import org.melvario.ui.dialog.DateTimePickDialog;
import org.melvario.ui.dialog.ProgressDialogFragment;
import org.melvario.ui.dialog.TextInputDialog;
import org.melvario.ui.dialog.TimePickDialog;
import org.melvario.ui.dialog.YesNoCancelDialog;
import org.melvario.util.CollectionUtils;
import org.melvario.util.KeyedCheckable;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.ThreadMode2;

/**
 * UI tools
 */
@SuppressWarnings("unused")
public class UiUtil {

	/**
	 * Neutral colour of lines and axes drawn without a style of their own.
	 */
	public static final int DEFAULT_COLOR = Color.GRAY;

	/**
	 * These three colours are filled by init from the colorPrimary, colorPrimaryDark and
	 * colorAccent resources and stay 0 until init runs.
	 */
	public static int primaryColor;

	public static int primaryDarkColor;

	public static int accentColor;

	/**
	 * Only the latest toast and snackbar are kept, so an empty message can cancel or dismiss
	 * whatever is still showing.
	 */
	private static Toast toast;
	private static Snackbar snackbar;

	/**
	 * Set by init; showToast creates its toasts with this context.
	 */
	private static Application application;

	/**
	 * Built without a looper argument, so it uses the looper of the thread that first loads
	 * UiUtil; runOnThread relies on that being the main thread. Each message carries a Runnable in
	 * obj, which this callback runs.
	 */
	private static final Handler mainHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			((Runnable) msg.obj).run();
			return false;
		}
	});

	private static long lastToastTime = System.currentTimeMillis();

	/**
	 * Last tap time per tag; weak keys let an entry go once its tag, such as an activity, is no
	 * longer referenced elsewhere.
	 */
	private static WeakHashMap<Object, Long> lastTapTimes = new WeakHashMap<>();

	public static void init(@NonNull Application application) {

		UiUtil.application = application;

		primaryColor = application.getResources().getColor(R.color.colorPrimary);
		primaryDarkColor = application.getResources().getColor(R.color.colorPrimaryDark);
		accentColor = application.getResources().getColor(R.color.colorAccent);
	}

	// ############################## DIALOG ##############################

	public static DialogFragment showProgressDialog(@NonNull Serializable tag, Fragment fragment, Message2 title,
			int requestCode) {

		// Shown non-cancelable with the caller's tag under owner, reporting back to the fragment
		// with requestCode; the fragment must be attached because its fragment manager is used.
		DialogFragment dialog = new ProgressDialogFragment();

		Bundle args = new Bundle();
		args.putSerializable("owner", tag);

		args.putString("title", DrawableFactory.resolve(title));
		args.putBoolean("cancelable", false);

		dialog.setArguments(args);
		dialog.setTargetFragment(fragment, requestCode);
		dialog.show(fragment.getFragmentManager(), "ProgressDialog");

		return dialog;
	}

	public static void showYesNoDialog(@Nullable Fragment fragment, @NonNull FragmentActivity activity,
			@NonNull Message2 title, @NonNull Message2 msg) {

		// A given fragment overrides the activity argument with its own host activity, and that
		// activity must still be alive before anything is shown.
		if (fragment != null) {
			activity = fragment.getActivity();
		}
		if (!isActivityAlive(activity)) {
			return;
		}

		// This form sets no target fragment, so no request code comes back with the answer; only
		// the confirm text is passed, as the yes label.
		DialogFragment dialog = new YesNoCancelDialog();

		Bundle args = new Bundle();
		args.putString("title", DrawableFactory.resolve(title));
		args.putString("message", DrawableFactory.resolve(msg));
		args.putString("YES_TEXT", activity.getString(R.string.confirm));

		dialog.setArguments(args);

		dialog.show(activity.getSupportFragmentManager(), "Dialog");
	}

	public static void showYesNoDialog(@NonNull Fragment fragment, @NonNull Message2 title, @NonNull Message2 msg,
			int requestCode) {
		showYesNoDialog(fragment, fragment.getActivity(), title, msg, requestCode);
	}

	public static void showYesNoDialog(@Nullable Fragment fragment, @NonNull FragmentActivity activity,
			@NonNull Message2 title, @NonNull Message2 msg, int requestCode) {

		// The yes and no labels default to the R.string.yes and R.string.no resources.
		showYesNoDialogWithButtons(fragment, activity, title, msg, //
				Message2.ofResId(R.string.yes), //
				Message2.ofResId(R.string.no), requestCode);
	}

	public static void showYesNoDialogWithButtons(@Nullable Fragment fragment, @NonNull FragmentActivity activity,
			@NonNull Message2 title, @NonNull Message2 msg, @NonNull Message2 yesText, @NonNull Message2 noText,
			int requestCode) {

		if (fragment != null) {
			activity = fragment.getActivity();
		}
		if (!isActivityAlive(activity)) {
			return;
		}

		DialogFragment dialog = new YesNoCancelDialog();

		Bundle args = new Bundle();
		args.putString("title", DrawableFactory.resolve(title));
		args.putString("message", DrawableFactory.resolve(msg));

		// Button labels are resolved against the chosen activity, while title and message go
		// through DrawableFactory.
		args.putString("YES_TEXT", yesText.resolve(activity));
		args.putString("NO_TEXT", noText.resolve(activity));

		dialog.setArguments(args);

		// With a fragment the answer goes to it under requestCode; without one the dialog is shown
		// on the activity with no target.
		if (fragment != null) {
			dialog.setTargetFragment(fragment, requestCode);
			dialog.show(fragment.getFragmentManager(), "YesNoDialog");
		}
		else {
			dialog.show(activity.getSupportFragmentManager(), "YesNoDialog");
		}
	}

	public static void showYesNoCancelDialog(Fragment fragment, @NonNull String title, @NonNull String msg,
			int requestCode) {

		// Needs an attached fragment: its activity supplies all three labels and its fragment
		// manager shows the dialog.
		DialogFragment dialog = new YesNoCancelDialog();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", msg);

		args.putString("YES_TEXT", fragment.getActivity().getString(R.string.yes));
		args.putString("NO_TEXT", fragment.getActivity().getString(R.string.no));
		args.putString("CANCEL_TEXT", fragment.getActivity().getString(R.string.cancel));

		dialog.setArguments(args);
		dialog.setTargetFragment(fragment, requestCode);

		dialog.show(fragment.getFragmentManager(), "YesNoCancelDialog");
	}

	public static void showOnceDialog(FragmentController controller, Message2 title, Message2 msg, //
			int requestCode, @Nullable Message2 yesText, @Nullable Message2 noText, @Nullable Message2 cancelText, //
			@Nullable KeyedCheckable checkable, Message2 neverShowText) {

		// Once the checkable is ticked the dialog is skipped and the controller receives RESULT_OK
		// with null data straight away.
		if ((checkable != null) && checkable.isChecked()) {
			controller.onActivityResult(requestCode, Activity.RESULT_OK, null);
			return;
		}

		DialogFragment dialog = new YesNoCancelDialog();

		Bundle args = new Bundle();
		args.putString("title", DrawableFactory.resolve(title));
		args.putString("message", DrawableFactory.resolve(msg));

		// Each label that is neither null nor the sentinel adds a button; for example yes and
		// cancel given with noText null gives buttonCount 2 and no NO_TEXT key.
		int buttonCount = 0;

		if (!ObjectUtils.isNullOrSentinel(yesText)) {
			args.putString("YES_TEXT", DrawableFactory.resolve(yesText));
			buttonCount++;
		}

		if (!ObjectUtils.isNullOrSentinel(noText)) {
			args.putString("NO_TEXT", DrawableFactory.resolve(noText));
			buttonCount++;
		}

		if (!ObjectUtils.isNullOrSentinel(cancelText)) {
			args.putString("CANCEL_TEXT", DrawableFactory.resolve(cancelText));
			buttonCount++;
		}

		// A dialog with no buttons is refused with IllegalArgumentException before anything is
		// shown.
		if (buttonCount <= 0) {
			throw new IllegalArgumentException("need one button for dialog");
		}

		dialog.setArguments(args);

		// Without a checkable the answer goes straight to the controller under requestCode; with
		// one, the never-show checkbox is enabled, unticked, and the answer passes through a
		// callback first.
		if (checkable == null) {
			dialog.setTargetFragment(controller, requestCode);
		}
		else {
			args.putBoolean("NeverShow.Option", true);
			args.putBoolean("NeverShow.Value", false);

			if (!ObjectUtils.isNullOrSentinel(neverShowText)) {
				args.putString("NeverShow.Text", DrawableFactory.resolve(neverShowText));
			}

			// The request code comes from a key joining the host, the method name and the
			// checkable's key; the callback runs on the main thread, ticks the checkable only on
			// RESULT_OK with NeverShow.Value true, then hands the original requestCode, result and
			// data to the controller.
			dialog.setTargetFragment(controller, //
					controller.createRequestCode(controller.getHost() + ".showOnceDialog()#" + checkable.getKey(), //
							new ActivityResultCallback.MainThreadResultCallback() {
								@Override
								public void onActivityResult(int resultCode, @Nullable Intent data) {
									if ((Activity.RESULT_OK == resultCode) && (data != null)) {
										boolean neverShow = data.getBooleanExtra("NeverShow.Value", false);
										if (neverShow) {
											checkable.setChecked(true);
										}
									}

									controller.onActivityResult(requestCode, resultCode, data);
								}
							}));
		}

		dialog.show(controller.getFragmentManager(), "OnceDialog");
	}

	/**
	 * @param fragment 需要调用 {@link DialogFragment#setTargetFragment(Fragment, int)} 方法.
	 * @param title 弹窗标题
	 * @param requestCode 要求返回的ID, 用于回调函数 {@link Fragment#onActivityResult(int, int, Intent)}.
	 */
	public static void showTextInputDialog(@NonNull Fragment fragment, int title, @Nullable String oldValue,
			int hint, int emptyHint, int requestCode) {

		// Title and hint are resource ids read through the attached fragment; an emptyHint of 0 or
		// below stores null instead of looking one up.
		DialogFragment dialog = new TextInputDialog();

		Bundle args = new Bundle();
		args.putString("title", fragment.getString(title));
		args.putString("old_value", oldValue);
		args.putString("hint", fragment.getString(hint));
		args.putString("empty_hint", emptyHint <= 0 ? null : fragment.getString(emptyHint));

		dialog.setArguments(args);
		dialog.setTargetFragment(fragment, requestCode);

		dialog.show(fragment.getFragmentManager(), "TextInputDialog");
	}

	/**
	 * @param fragment 需要调用 {@link DialogFragment#setTargetFragment(Fragment, int)} 方法.
	 * @param title 弹窗标题
	 * @param requestCode 要求返回的ID, 用于回调函数 {@link Fragment#onActivityResult(int, int, Intent)}.
	 */
	public static void showTextInputDialog(@NonNull Fragment fragment, @NonNull String title,
			@Nullable String oldValue, @NonNull String hint, @Nullable String emptyHint, int requestCode) {

		// Uses the same keys as the resource-id form, storing the strings as given, including a
		// null emptyHint.
		DialogFragment dialog = new TextInputDialog();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("old_value", oldValue);
		args.putString("hint", hint);
		args.putString("empty_hint", emptyHint);

		dialog.setArguments(args);
		dialog.setTargetFragment(fragment, requestCode);

		dialog.show(fragment.getFragmentManager(), "TextInputDialog");
	}

	/**
	 * @param fragment 需要调用 {@link DialogFragment#setTargetFragment(Fragment, int)} 方法.
	 * @param title 弹窗标题
	 * @param value 旧日期值, 主要是指定对话框默认显示的日期.
	 * @param requestCode 要求返回的ID, 用于回调函数 {@link Fragment#onActivityResult(int, int, Intent)}.
	 */
	public static void showDatePickDialog(@NonNull Fragment fragment, //
			@NonNull String title, long value, int requestCode) {

		DialogFragment dialog = new DatePickDialog();

		Bundle args = new Bundle();
		args.putString("title", title);
		// The old value travels as its decimal string, for example 1500 becomes "1500", under the
		// same old_value key the text dialogs use.
		args.putString("old_value", String.valueOf(value));

		dialog.setArguments(args);
		dialog.setTargetFragment(fragment, requestCode);

		dialog.show(fragment.getFragmentManager(), "DatePickDialog");
	}

	/**
	 * @param fragment 需要调用 {@link DialogFragment#setTargetFragment(Fragment, int)} 方法.
	 * @param title 弹窗标题
	 * @param value 旧时间值, 主要是指定对话框默认显示的时间.
	 * @param requestCode 要求返回的ID, 用于回调函数 {@link Fragment#onActivityResult(int, int, Intent)}.
	 */
	public static void showTimePickDialog(@NonNull Fragment fragment, //
			@NonNull String title, long value, int requestCode) {

		DialogFragment dialog = new TimePickDialog();

		Bundle args = new Bundle();
		args.putString("title", title);
		// Stored as a decimal string in the same way as the date picker's value.
		args.putString("old_value", String.valueOf(value));

		dialog.setArguments(args);
		dialog.setTargetFragment(fragment, requestCode);

		dialog.show(fragment.getFragmentManager(), "TimePickDialog");
	}

	/**
	 * @param fragment 需要调用 {@link DialogFragment#setTargetFragment(Fragment, int)} 方法.
	 * @param title 弹窗标题
	 * @param value 旧日期值, 主要是指定对话框默认显示的日期.
	 * @param requestCode 要求返回的ID, 用于回调函数 {@link Fragment#onActivityResult(int, int, Intent)}.
	 */
	public static void showDateTimePickDialog(@NonNull Fragment fragment, //
			@NonNull String title, long value, int requestCode) {

		DialogFragment dialog = new DateTimePickDialog();

		Bundle args = new Bundle();
		args.putString("title", title);
		// Stored as a decimal string in the same way as the date picker's value.
		args.putString("old_value", String.valueOf(value));

		dialog.setArguments(args);
		dialog.setTargetFragment(fragment, requestCode);

		dialog.show(fragment.getFragmentManager(), "DateTimePickDialog");
	}

	// ######################### TOAST ###########################

	/**
	 * 在主线程中显示Toast
	 *
	 * @param text text to show
	 */
	public static void showToast(@Nullable final CharSequence text) {

		// Null or empty text cancels the showing toast instead of showing anything, and does
		// nothing if no toast exists yet.
		if (ObjectUtils.isEmpty(text)) {
			if (toast != null) {
				toast.cancel();
			}

			return;
		}

		// Up to 15 characters picks the short duration; a 16-character text gets the long one.
		final int duration = (text.length() <= 15) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;

		if ((toast != null) && (System.currentTimeMillis() - lastToastTime < duration)) {
			toast.setText(text);
			toast.setDuration(duration);
		}
		else {

			// A new toast is made from the application context and shown on the main thread, then
			// kept in the static field so a later call can cancel it.
			UiUtil.runOnThread("UiUtil.showToast", ThreadMode2.MAIN, new Runnable() {
				@Override
				public void run() {

					toast = Toast.makeText(application, text, duration);
					toast.show();
				}
			});
		}
	}

	public static void showToast(int id, Object... args) {
		// Id 0 means no message and cancels the current toast; any other id is formatted with args
		// through the application's resources.
		if (id == 0) {
			showToast((String) null);
		}
		else {
			showToast(application.getResources().getString(id, args));
		}
	}

	public static void showToast(@NonNull Message2 msg) {

		showToast(DrawableFactory.resolve(msg));
	}

	public static void showSnackBar(Fragment fragment, //
			@Nullable Message2 msg, @Nullable Message2 actionText, @Nullable View.OnClickListener action) {
		// A null fragment or one without a view shows nothing; otherwise both texts are resolved,
		// and a missing or empty message only dismisses the current snackbar.
		if (fragment == null) {
			return;
		}
		View view = fragment.getView();
		if (view == null) {
			return;
		}

		String m = (msg == null) ? null : DrawableFactory.resolve(msg);
		String a = (actionText == null) ? null : DrawableFactory.resolve(actionText);
		if (ObjectUtils.isEmpty(m)) {
			if (snackbar != null) {
				snackbar.dismiss();
			}
			return;
		}

		// The duration rule matches showToast, 15 characters or fewer being short; the previous
		// snackbar is dismissed before the new one takes its place in the static field.
		final int duration = (m.length() <= 15) ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG;
		if (snackbar != null) {
			snackbar.dismiss();
		}

		snackbar = Snackbar.make(view, m, duration);
		// The action is attached only when both its label and its listener are present.
		if ((a != null) && (action != null)) {
			snackbar.setAction(a, action);
		}

		// The snackbar is built on the calling thread but shown on the main thread; the Runnable
		// reads the static field, so if a later call replaces it first, the newer one is shown.
		UiUtil.runOnThread("UiUtil.showSnackBar", ThreadMode2.MAIN, new Runnable() {
			@Override
			public void run() {

				snackbar.show();
			}
		});
	}

	public static void showSnackBar(@Nullable Activity activity, //
			@Nullable Message2 msg, @Nullable Message2 actionText, @Nullable View.OnClickListener action) {
		if (activity == null) {
			return;
		}
		// Anchors on the window's decor view; the remaining steps match the fragment form one for
		// one.
		View view = activity.getWindow().getDecorView();
		if (view == null) {
			return;
		}

		String m = (msg == null) ? null : DrawableFactory.resolve(msg);
		String a = (actionText == null) ? null : DrawableFactory.resolve(actionText);
		if (ObjectUtils.isEmpty(m)) {
			if (snackbar != null) {
				snackbar.dismiss();
			}
			return;
		}

		final int duration = (m.length() <= 15) ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG;
		if (snackbar != null) {
			snackbar.dismiss();
		}

		snackbar = Snackbar.make(view, m, duration);
		if ((a != null) && (action != null)) {
			snackbar.setAction(a, action);
		}

		UiUtil.runOnThread("UiUtil.showSnackBar", ThreadMode2.MAIN, new Runnable() {
			@Override
			public void run() {

				snackbar.show();
			}
		});
	}

	/**
	 * @param activity activity
	 * @param anchor 锚定在界面上显示
	 * @param menuRes menuRes
	 * @param listener listener
	 */
	public static void showPopupMenu(@Nullable Activity activity, @NonNull View anchor, int menuRes, //
			@NonNull PopupMenu.OnMenuItemClickListener listener) {
		// A null, finishing or destroyed activity gets no popup.
		if (!isActivityAlive(activity)) {
			return;
		}

		PopupMenu popup = new PopupMenu(activity, anchor);
		popup.getMenuInflater().inflate(menuRes, popup.getMenu());
		popup.setOnMenuItemClickListener(listener);
		popup.show();
	}

	/**
	 * @param activity activity
	 * @param anchor 锚定在界面上显示
	 * @param menuTitles menuTitles
	 * @param listener listener
	 */
	public static void showPopupMenu(@Nullable Activity activity, @NonNull View anchor, //
			@NonNull String[] menuTitles, @NonNull PopupMenu.OnMenuItemClickListener listener) {
		if (!isActivityAlive(activity)) {
			return;
		}

		// An empty title array shows no menu; Menu.add(CharSequence) gives every item id 0, so the
		// listener must tell items apart by title.
		if (CollectionUtils.isEmpty(menuTitles)) {
			return;
		}

		PopupMenu popup = new PopupMenu(activity, anchor);
		Menu menu = popup.getMenu();
		for (String menuTitle : menuTitles) {
			menu.add(menuTitle);
		}

		popup.setOnMenuItemClickListener(listener);
		popup.show();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static boolean isActivityAlive(Activity activity) {

		// Null or finishing counts as dead; the destroyed check applies only from API 17, where
		// isDestroyed exists, so older devices rely on isFinishing alone.
		if ((activity == null) || activity.isFinishing()) {
			return false;
		}

		// >= android 4.2
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)) {
			if (activity.isDestroyed()) {
				LogUtil.debug("Activity", "activity is destroyed", null);
				return false;
			}
		}

		return true;
	}

	// ####################################### EXIT ##########################################

	public static boolean isBackKeyUp(@Nullable KeyEvent event) {
		// Only the release of the back key counts, so the matching key-down event returns false.
		return (event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP);
	}

	public static boolean handleExit(@NonNull YoActivity activity, @NonNull final Reloadable exitObject,
			boolean showHint) {

		// The activity is the tap key, so taps in different activities are timed separately.
		return doExit(activity, exitObject, showHint, tapCount(activity));
	}

	private static boolean doExit(@NonNull YoActivity activity, @NonNull final Reloadable exitObject, //
			boolean showHint, int tapCount) {

		// tapCount returns only 1 or 2, so this branch is not reached from handleExit, which
		// therefore always returns true.
		if (tapCount <= 0) {
			return false;
		}

		// A first tap only hints: an indefinite snackbar with an exit-now action that is dismissed
		// after 2000 ms, or a toast when there is no content view; with showHint false the first
		// tap does nothing visible.
		if (1 == tapCount) {

			if (showHint) {
				View content = activity.getContentView();
				if (content != null) {

					final Snackbar snackbar = Snackbar.make(content, //
							activity.getString(R.string.common_exit_doublc_click_hint), //
							Snackbar.LENGTH_INDEFINITE) //
							.setAction(activity.getString(R.string.common_exit_immediate),
									new View.OnClickListener() {
										@Override
										public void onClick(View view) {

											exitObject.reload();
										}
									});
					snackbar.show();

					// new Handler() binds to the calling thread's looper, so this path expects a
					// thread that has one, such as the main thread.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {

							snackbar.dismiss();
						}
					}, 2000);
				}
				else {
					showToast(R.string.common_exit_doublc_click_hint, new Object[0]);
				}
			}
		}
		else {

			// A second tap inside the window exits at once through reload.
			exitObject.reload();
		}

		return true;
	}

	public static int tapCount(@NonNull Object tag) {

		// Records now before comparing, so each call is measured from the previous one; taps at 0,
		// 800 and 1500 ms give 1, 2, 2, while taps at 0 and 1200 ms give 1 and 1.
		final long now = System.currentTimeMillis();
		final Long lastTap = lastTapTimes.get(tag);
		lastTapTimes.put(tag, now);

		if (lastTap == null) {
			return 1;
		}

		return ((now - lastTap.longValue()) < 1000) ? 2 : 1;
	}

	// ################################# THREAD ###############################

	public static void runOnThreadDelayed(@NonNull final String name, @NonNull final ThreadMode2 threadMode, //
			final int delayMillis, @NonNull final Runnable runnable) {

		// A delay of 0 or less skips the helper thread and goes straight to runOnThread.
		if (delayMillis <= 0) {
			runOnThread(name, threadMode, runnable);
			return;
		}

		(new Thread(new Runnable() {
			@Override
			public void run() {

				// An interrupt ends the sleep early and the work still runs; in ASYNC mode it then
				// gets another new thread named name.
				try {
					Thread.sleep(delayMillis);
				}
				catch (InterruptedException e) {
					// ignore
				}

				runOnThread(name, threadMode, runnable);
			}
		})).start();
	}

	public static void runOnThread(@NonNull String name, @NonNull ThreadMode2 threadMode, @NonNull Runnable runnable) {
		// Any mode other than MAIN starts a new thread named name for each call.
		if (ThreadMode2.MAIN == threadMode) {
			// On the main thread, MAIN work runs synchronously before runOnThread returns; from
			// any other thread it is queued on mainHandler and runs later.
			if (Looper.getMainLooper() == Looper.myLooper()) {
				runnable.run();
			}
			else {

				Message msg = new Message();
				msg.obj = runnable;
				mainHandler.sendMessage(msg);
			}
		}
		else {

			(new Thread(runnable, name)).start();
		}
	}
}
