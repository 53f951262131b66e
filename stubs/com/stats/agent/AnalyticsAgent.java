package com.stats.agent;

import android.content.Context;

/**
 * Stand-in for an analytics agent (a reporting service, not rebuilt here): records and sends
 * nothing.
 */
public final class AnalyticsAgent {

    private AnalyticsAgent() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
