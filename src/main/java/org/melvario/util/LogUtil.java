/*
 * A thin wrapper over android.util.Log with one global switch: debug, info and warn log only after
 * setEnabled(true), while both error overloads and wtf always log.
 */
package org.melvario.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * log util
 */
public class LogUtil {

    /**
     * This is static, so one setting applies to every caller in the process. It starts false,
     * which keeps debug, info and warn silent until logging is enabled.
     */
    private static boolean enabled;

    private static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(final boolean enabled) {
        LogUtil.enabled = enabled;
    }

    public static void debug(@NonNull final String tag, @NonNull final String text, @Nullable final Throwable ex) {
        if (!isEnabled()) {
            return;
        }
        android.util.Log.d(tag, text, ex);
    }

    public static void info(@NonNull final String tag, @NonNull final String text, @Nullable final Throwable ex) {
        if (!isEnabled()) {
            return;
        }
        android.util.Log.i(tag, text, ex);
    }

    public static void warn(@NonNull final String tag, @NonNull final String text, @Nullable final Throwable ex) {
        if (!isEnabled()) {
            return;
        }
        android.util.Log.w(tag, text, ex);
    }

    public static void error(@NonNull final String tag, @NonNull final String text, @Nullable final Throwable exception) {
        android.util.Log.e(tag, text, exception);
    }

    public static void error(@NonNull final String tag, @NonNull final Throwable exception) {
        // The log text is the exception's own message, which is null for exceptions created
        // without one.
        android.util.Log.e(tag, exception.getMessage(), exception);
    }

    public static void wtf(@NonNull final String tag, @NonNull final String text, @Nullable final Throwable ex) {
        android.util.Log.wtf(tag, text, ex);
    }
}
