/*
 * Filters an activity result down to one chosen string: onActivityResult reads the "new_value"
 * string extra and calls onValueSelected only when the result code is RESULT_OK and that extra is
 * present; any other result is dropped. The two nested subclasses fix getThreadMode to MAIN or
 * ASYNC.
 */
package org.melvario.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.util.ThreadMode2;

public abstract class ActivityResultHandler implements ActivityResultCallback {

    /**
     * The constructor is private, so only the nested classes can extend this directly, and every
     * concrete handler picks its thread mode by extending one of them.
     */
    private ActivityResultHandler() {
    }

    @Override
    public final void onActivityResult(int resultCode, @Nullable Intent intent) {
        String value = intent == null ? null : intent.getStringExtra("new_value");
        boolean resultOk = Activity.RESULT_OK == resultCode && value != null;
        if (!resultOk) {
            return;
        }
        onValueSelected(value);
    }

    protected abstract void onValueSelected(@NonNull String newValue);

    public abstract static class MainResultHandler extends ActivityResultHandler {
        @NonNull
        @Override
        public final ThreadMode2 getThreadMode() {
            return ThreadMode2.MAIN;
        }
    }

    public abstract static class AsyncResultHandler extends ActivityResultHandler {
        @NonNull
        @Override
        public final ThreadMode2 getThreadMode() {
            return ThreadMode2.ASYNC;
        }
    }
}
