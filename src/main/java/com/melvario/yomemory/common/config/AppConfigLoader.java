/*
 * Fetches the client configuration from the "client/_config" path and publishes it in a static
 * field that any code can read through getCurrent. load builds the URL parameters and pairs a
 * ConfigRequest, which parses the response and reports outcomes, with a ConfigCallback, which runs
 * on completion. It then hands both to the network connector. Both helpers hold the caller's
 * listener only through a WeakReference, so a listener that has been collected gets no callback.
 * Success and failure are each forwarded to the listener on the thread mode the listener itself
 * names.
 */
package com.melvario.yomemory.common.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.b.cache.ServerResponse;
import com.melvario.yomemory.common.task.AsyncJob;
import com.melvario.yomemory.common.task.CancellableTask;
import com.melvario.yomemory.common.task.NetworkConfig;

import org.melvario.net.CacheMode;
import org.melvario.net.DataSource;
import org.melvario.net.UrlParams;
import org.melvario.ui.UiUtil;
import org.melvario.util.ThreadMode2;

import java.lang.ref.WeakReference;

public class AppConfigLoader {

    /**
     * Starts as null because AppConfig.DEBUG is null, and is overwritten by each config that
     * reaches isResultValid. It stays null until the first one arrives.
     */
    private static AppConfig current = AppConfig.DEBUG;

    @Nullable
    public static AppConfig getCurrent() {
        return current;
    }


    public void load(@Nullable DataSource<ServerResponse, AppConfigEntity, AppConfig> listener) {
        final UrlParams urlParams = new UrlParams();
        urlParams.setPath("client/_config");
        final ConfigRequest p = new ConfigRequest(listener);
        final ConfigCallback c = new ConfigCallback(listener);
        // A new request and callback are built for every call, so each load holds its own weak
        // reference to its listener.
        NetworkConfig.createConnector().load(urlParams.toString(), urlParams, p, c, false, CacheMode.NONE, true,
                true);
    }

    public static class ConfigCallback extends CancellableTask {
        private final WeakReference<DataSource<ServerResponse, AppConfigEntity, AppConfig>> listenerRef;

        private ConfigCallback(
                @Nullable DataSource<ServerResponse, AppConfigEntity, AppConfig> listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onComplete(@NonNull UrlParams input, Object result) {
            final DataSource<ServerResponse, AppConfigEntity, AppConfig> listener = listenerRef.get();
            if (listener != null) {
                // Completion is reported to a still-reachable listener through handleEmpty; the
                // result argument is not inspected.
                listener.handleEmpty();
            }
        }

        @Override
        @NonNull
        public ThreadMode2 getThreadMode() {
            return ThreadMode2.ASYNC;
        }

        @Override
        public void onProgress(int current, int total) {
        }
    }

    private static class ConfigRequest extends AsyncJob<AppConfigEntity, AppConfig> {
        private final WeakReference<DataSource<ServerResponse, AppConfigEntity, AppConfig>> listenerRef;

        private ConfigRequest(
                @Nullable DataSource<ServerResponse, AppConfigEntity, AppConfig> listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public Class<AppConfigEntity> getResultClass() {
            return AppConfigEntity.class;
        }

        @Nullable
        @Override
        public AppConfig parse(@NonNull AppConfigEntity result) {
            // Unwraps the entity's payload, which can be null.
            return result.getData();
        }

        @Override
        public boolean isDataValid(@Nullable ServerResponse result) {
            // Delegates to handleEmpty, which posts the failure notice to the listener and returns
            // true.
            return handleEmpty();
        }

        @Override
        public boolean isResultValid(@NonNull final AppConfig config) {
            // The shared static is set before the listener is notified, so getCurrent already
            // returns this config when the listener's callback runs.
            current = config;
            final DataSource<ServerResponse, AppConfigEntity, AppConfig> listener = listenerRef.get();
            if (listener != null) {
                // Delivery is posted through UiUtil.runOnThread using the listener's own thread
                // mode, so the listener decides where it is called.
                UiUtil.runOnThread("AppConfigRequest.onProcessSuccess", listener.getThreadMode(), new Runnable() {
                    @Override
                    public void run() {
                        listener.isResultValid(config);
                    }
                });
            }
            return false;
        }

        @Override
        public boolean handleEmpty() {
            // The listener is read once into a final local, so the Runnable keeps it strongly
            // reachable until it runs even if the weak reference clears.
            final DataSource<ServerResponse, AppConfigEntity, AppConfig> listener = listenerRef.get();
            if (listener != null) {
                UiUtil.runOnThread("AppConfigRequest.onProcessFailed", listener.getThreadMode(), new Runnable() {
                    @Override
                    public void run() {
                        listener.handleEmpty();
                    }
                });
            }
            return true;
        }
    }
}
