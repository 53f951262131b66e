/*
 * Toggles a companion view and the TextInputLayout error after every text edit. Non-empty text
 * shows the view and clears the error. Empty text hides the view and shows the configured message.
 */
package org.melvario.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import org.melvario.util.ObjectUtils;

public class ErrorTextWatcher implements TextWatcher {
    private final TextInputLayout inputLayout;
    private final View target;
    private final String errorMessage;

    public ErrorTextWatcher(@NonNull TextInputLayout inputLayout, @NonNull View target,
                            @Nullable String errorMessage) {
        this.inputLayout = inputLayout;
        this.target = target;
        this.errorMessage = errorMessage;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text is read from the layout's EditText rather than from the Editable passed in; if
        // the layout has no EditText, nothing changes.
        EditText editText = inputLayout.getEditText();
        if (editText == null) {
            return;
        }
        if (editText.getText().length() > 0) {
            target.setVisibility(View.VISIBLE);
            inputLayout.setErrorEnabled(false);
            inputLayout.setError(null);
        } else {
            target.setVisibility(View.GONE);
            // When ObjectUtils treats the message as empty, an emptied field only hides target and
            // sets no error.
            if (!ObjectUtils.isEmpty(errorMessage)) {
                inputLayout.setErrorEnabled(true);
                inputLayout.setError(errorMessage);
            }
        }
    }
}
