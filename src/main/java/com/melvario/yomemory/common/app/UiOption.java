/*
 * Holds per-page UI options. applyOptions has no effect for any input, and isSupported returns
 * false for every options map.
 */
package com.melvario.yomemory.common.app;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

public class UiOption {
    public void applyOptions(@Nullable Map<String, String> options) {
        if (options == null) {
            return;
        }
    }

    public boolean isSupported(@NonNull Map<String, String> options) {
        return false;
    }
}
