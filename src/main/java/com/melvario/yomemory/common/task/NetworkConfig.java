/*
 * Static network setup. initialize hands the application to RequestManager, whose request queue
 * getService later uses for one shared loader. createConnector builds a JsonLoader for whichever
 * endpoint getEndpoint picks.
 */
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
    private static ServerConfig setEndpoint = null;

    public static void initialize(@NonNull Application context) {
        RequestManager.init(context);
    }

    public static JsonLoader createConnector() {
        return JsonLoader.getInstance(YomApp.getApp(), getEndpoint());
    }

    /**
     * Synchronized so that concurrent first calls build only one loader, which is created with
     * caching turned off.
     */
    public static synchronized BytesLoader getService() {
        if (cachedService == null)
            cachedService = new BytesLoader(RequestManager.getInstance().getRequestQueue(), BytesLoader.RequestCache.NO_CACHE);
        return cachedService;
    }

    /**
     * The system property yomemory.server (host:port) points the app at another book server. A
     * ServerConfig registers its host once, so the one made from the property is kept.
     */
    public static synchronized ServerConfig getEndpoint() {
        // Without the property, the fixed production endpoint is returned. Otherwise the host is
        // the text before the last colon and the port is the text after it, so myhost:8081 gives
        // myhost and 8081. A value with no colon makes substring throw, and a non-numeric port
        // makes parseInt throw NumberFormatException.
        final String server = System.getProperty("yomemory.server");
        if (server == null) return prodEndpoint;
        final int colon = server.lastIndexOf(':');
        if (setEndpoint == null)
            setEndpoint = new ServerConfig("http", server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
        return setEndpoint;
    }
}
