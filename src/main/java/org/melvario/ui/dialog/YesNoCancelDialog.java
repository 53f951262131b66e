/*
 * Builds an AlertDialog from arguments: a title, a message and up to three buttons labelled by
 * YES_TEXT, NO_TEXT and CANCEL_TEXT. Each button appears only when its label is non-empty. A
 * choice reaches the target fragment's onActivityResult as RESULT_OK, RESULT_FIRST_USER or
 * RESULT_CANCELED, carrying one shared result Intent. With NeverShow.Option set, a checkbox is
 * added, touch-outside and plain cancelling are disabled, Back becomes a cancel result, and Yes or
 * No add the checkbox state to the Intent.
 */
package org.melvario.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import org.melvario.R;
import org.melvario.util.ObjectUtils;

/**
 * Create a YesNoCancel dialog
 */
public class YesNoCancelDialog extends DialogFragment {

    /**
     * Set only when NeverShow.Option is true and null otherwise, which is why the click handlers
     * check it.
     */
    private CheckBox neverShowBox;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();

        final Bundle bundle = getArguments();

        String title = bundle.getString("title", "");
        String message = bundle.getString("message", "");

        // A null default means a missing label leaves its button out.
        String yesText = bundle.getString("YES_TEXT", null);
        String noText = bundle.getString("NO_TEXT", null);
        String cancelText = bundle.getString("CANCEL_TEXT", null);

        final Intent result = new Intent();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final boolean neverShowOption = bundle.getBoolean("NeverShow.Option");
        if (neverShowOption) {
            // Making the builder non-cancelable leaves Back to the key listener below.
            builder.setCancelable(false);
            boolean neverShowValue = bundle.getBoolean("NeverShow.Value");
            // Without NeverShow.Text, the label falls back to the menu_never_show string resource.
            String neverShowText = bundle.getString("NeverShow.Text",
                    activity.getString(R.string.menu_never_show));

            View v = LayoutInflater.from(activity).inflate(R.layout.common_never_show, null);

            neverShowBox = (CheckBox) v.findViewById(R.id.common_never_show);
            neverShowBox.setChecked(neverShowValue);
            neverShowBox.setText(neverShowText);

            builder.setView(v);
        }

        builder.setTitle(title);
        builder.setMessage(message);

        if (!ObjectUtils.isEmpty(yesText)) {
            builder.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (neverShowOption && neverShowBox != null) {
                        result.putExtra("NeverShow.Value", neverShowBox.isChecked());
                    }
                    deliverResult(Activity.RESULT_OK, result);
                }
            });
        }

        if (!ObjectUtils.isEmpty(noText)) {
            builder.setNegativeButton(noText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (neverShowOption && neverShowBox != null) {
                        result.putExtra("NeverShow.Value", neverShowBox.isChecked());
                    }
                    deliverResult(Activity.RESULT_FIRST_USER, result);
                }
            });
        }

        if (!ObjectUtils.isEmpty(cancelText)) {
            builder.setNeutralButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel adds no NeverShow.Value, so the receiver finds no such extra on a
                    // cancel result.
                    deliverResult(Activity.RESULT_CANCELED, result);
                }
            });
        }

        Dialog dialog = builder.create();
        if (neverShowOption) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Both down and up of the first Back press are consumed, and the result is
                    // delivered only on up, giving one cancel result per press.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            deliverResult(Activity.RESULT_CANCELED, result);
                            // Dismissed explicitly because the dialog was built non-cancelable and
                            // would otherwise stay open.
                            dialog.dismiss();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        return dialog;
    }

    /**
     * The result is dropped silently unless the caller set a target fragment with a non-zero
     * request code.
     */
    private void deliverResult(int resultCode, Intent resultData) {
        Fragment targetFragment = getTargetFragment();

        if (targetFragment == null) return;

        int targetRequestCode = getTargetRequestCode();

        if (targetRequestCode == 0) return;

        targetFragment.onActivityResult(targetRequestCode, resultCode, resultData);
    }

}
