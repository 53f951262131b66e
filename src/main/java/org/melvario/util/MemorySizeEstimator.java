package org.melvario.util;

import android.support.annotation.Nullable;

/**
 * Estimates how many bytes of memory a value takes, for cache budgets.
 */
public abstract class MemorySizeEstimator {

    public abstract int sizeOf(@Nullable Object value);

    /**
     * Counts a value as the text it prints to: two bytes a character, and at least one byte.
     */
    public static MemorySizeEstimator createDefault() {
        return new MemorySizeEstimator() {
            @Override
            public int sizeOf(@Nullable Object value) {
                if (value == null) return 1;
                return Math.max(1, String.valueOf(value).length() * 2);
            }
        };
    }
}
