/*
 * Forwards app events to the Umeng MobclickAgent statistics API. The created and updated change
 * callbacks become page start and page end calls, with the event string as the page name.
 * trackEventWithParams logs a named custom event, with or without a parameter map.
 */
package com.melvario.yomemory.common.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.melvario.util.ChangeDispatcher;

/**
 * 把事件报告给统计服务
 */
public class AnalyticsReporter extends ChangeDispatcher {
    /**
     * Only created and updated events are passed to MobclickAgent; removals and deletions are not reported.
     */
    @Override
    protected void onCreated(@NonNull String event) {
        // The event string is used as the page name here, and onUpdated closes the same name with
        // onPageEnd.
        MobclickAgent.onPageStart(event);
    }

    @Override
    protected void onUpdated(@NonNull String event) {
        MobclickAgent.onPageEnd(event);
    }

    @Override
    protected void onRemoved(@NonNull String event) {
    }

    @Override
    protected void onDeleted(@NonNull String event) {
    }

    public void trackEventWithParams(@NonNull Context context,
                                     @NonNull String event,
                                     @Nullable Map<String, String> params) {
        // A null map uses the two-argument onEvent overload, so null is never handed to the
        // parameterised call.
        if (params == null) {
            MobclickAgent.onEvent(context, event);
            return;
        }
        MobclickAgent.onEvent(context, event, params);
    }
}
