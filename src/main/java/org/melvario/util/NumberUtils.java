package org.melvario.util;

import android.support.annotation.Nullable;

/**
 * Number checks on text.
 */
public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * True when text is a decimal number, such as "12", "-3" or "1.5".
     */
    public static boolean isNumeric(@Nullable String text) {
        return text != null && text.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    }
}
