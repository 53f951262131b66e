package com.melvario.yomemory.common.task;

import android.app.Application;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.YomApp;

import org.melvario.net.BytesLoader;
import org.melvario.net.JsonLoader;
import org.melvario.net.RequestManager;
import org.melvario.net.ServerConfig;

public class NetworkConfig {
    private static BytesLoader cachedService = null;
    private static ServerConfig devEndpoint = new ServerConfig(
            "http", "192.168.88.104", 8080);
    private static ServerConfig prodEndpoint = new ServerConfig(
            "http", "www.bookserver.example", 80);

    public static void initialize(@NonNull Application context) {
        RequestManager.init(context);
    }

    public static JsonLoader createConnector() {
        return JsonLoader.getInstance(YomApp.getInstance2(), getEndpoint());
    }

    public static synchronized BytesLoader getService() {
        if (cachedService == null)
            cachedService = new BytesLoader(RequestManager.getInstance().getRequestQueue(), BytesLoader.RequestCache.NO_CACHE);
        return cachedService;
    }

    public static ServerConfig getEndpoint() {
        return prodEndpoint;
    }
}
