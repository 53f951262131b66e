/*
 * Collects one line of text in an edit dialog. onCreateDialog reads the hint and empty-error text
 * from arguments, inflates a title, a clear button and a TextInputLayout, and seeds the field with
 * the inherited value. Confirm submits and Cancel reports cancellation, and both hide the soft
 * keyboard first. collectValue returns the field's text at that moment.
 */
package org.melvario.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.melvario.R;
import org.melvario.ui.ErrorTextWatcher;
import org.melvario.ui.KeyboardUtils;

/**
 * simple edit dialog
 */
public class TextInputDialog extends EditDialog {

    private TextView titleView;
    private TextInputLayout inputLayout;
    private EditText editText;

    private View clearButton;

    /**
     * The old value is the bundle's "old_value" string, or an empty string when the entry is
     * absent.
     */
    @NonNull @Override protected Object readValue(Bundle savedInstanceState) {
        return loadOldValue(savedInstanceState);
    }

    @NonNull @Override protected Object collectValue() {
        return getText();
    }

    /**
     * The keyboard is hidden before the parent handles the submission; notifyCancelled keeps the
     * same order.
     */
    @Override protected void submitResult() {
        hideKeyboard();

        super.submitResult();
    }

    @Override protected void notifyCancelled() {
        hideKeyboard();

        super.notifyCancelled();
    }

    @NonNull protected String loadOldValue(Bundle savedInstanceState) {
        return savedInstanceState.getString("old_value", "");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle inState) {
        // Runs before getTitle and value are used further down.
        readArguments();
        Bundle args = getArguments();
        String hintText = args.getString("hint", "");
        // Passed with the layout and clear button to ErrorTextWatcher, which decides when to show
        // it.
        String emptyError = args.getString("empty_hint", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface ignored, int which) {
                submitResult();
            }
        }).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface ignored, int which) {
                notifyCancelled();
            }
        });

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.common_edittext, null);
        titleView = (TextView) dialogView.findViewById(R.id.text_input_title);
        titleView.setText(getTitle());

        clearButton = dialogView.findViewById(R.id.text_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Emptying the field triggers the text watcher just like typing would.
                editText.setText("");
            }
        });

        inputLayout = (TextInputLayout) dialogView.findViewById(R.id.text_input_layout);
        inputLayout.setHint(hintText);

        // Reads the EditText inside the layout; the inflated layout must contain one.
        editText = inputLayout.getEditText();
        editText.addTextChangedListener(new ErrorTextWatcher(inputLayout, clearButton, emptyError));
        // The watcher is attached before the initial text is set, so it also sees the seeded
        // value; value must be a CharSequence here.
        editText.setText((CharSequence) value);

        builder.setView(dialogView);

        return builder.create();
    }

    @NonNull
    protected String getText() {
        return editText.getText().toString();
    }

    /**
     * getActivity returns null once the fragment is detached, so the keyboard call is skipped
     * then.
     */
    private void hideKeyboard() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        KeyboardUtils.hideKeyboard(activity, editText);
    }

}
