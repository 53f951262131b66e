package org.melvario.util;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Hides and shows the status and navigation bars of an activity's window. While they are hidden,
 * the content keeps its full-screen layout, and a swipe from the edge shows the bars for a moment.
 */
public final class SystemUiHelper {

    /**
     * Lay the content out under the bars, so hiding or showing them does not move it.
     */
    private static final int LAYOUT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    private SystemUiHelper() {
    }

    public static void hide(@NonNull Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(LAYOUT_FLAGS
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void show(@NonNull Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(LAYOUT_FLAGS);
    }
}
