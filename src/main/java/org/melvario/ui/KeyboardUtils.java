/*
 * Hides the soft keyboard through the system InputMethodManager, starting from a fragment, an
 * activity or a single view. The fragment overload finds its activity and view and passes them to
 * the activity overload. Each overload returns the manager's result. It returns false when the
 * manager is unavailable or, for fragments, when UiUtil.isActivityAlive rejects the activity.
 */
package org.melvario.ui;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    /**
     * 隐藏键盘
     */
    public static boolean hideKeyboard(@NonNull Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (!UiUtil.isActivityAlive(activity)) {
            return false;
        }
        return hideKeyboard(activity, fragment.getView());
    }

    /**
     * 隐藏键盘
     */
    public static boolean hideKeyboard(@NonNull Activity activity, @Nullable View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return false;
        }
        // A fragment whose view is not created yet passes null here; the decor view's window token
        // still identifies the activity window.
        if (view == null) view = activity.getWindow().getDecorView();
        return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 隐藏键盘
     */
    public static boolean hideKeyboard(@NonNull View view) {
        final Context ctx = view.getContext();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return false;
        }
        return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
