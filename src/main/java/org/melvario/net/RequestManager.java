/*
 * init must run before getInstance, which throws until then. The request map is shared between
 * callers and the queue's finished listener, so every access to it holds the manager's lock. Each
 * request carries its key as its tag, which is how the listener finds the entry to drop.
 */
package org.melvario.net;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's one Volley queue, with the requests in flight by key: a new request under a key
 * cancels the one before it, and a finished request leaves the map.
 */
public class RequestManager {

    private static RequestManager instance;

    @NonNull
    private final RequestQueue requestQueue;
    private final Map<String, Request<?>> requests = new HashMap<>();

    private RequestManager(@NonNull RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                synchronized (RequestManager.this) {
                    Object key = request.getTag();
                    // The entry is removed only while the map still holds this very request. If A
                    // under "k" was replaced by B and A then finishes, B stays.
                    if (key != null && requests.get(key) == request) requests.remove(key);
                }
            }
        });
    }

    public static synchronized void init(@NonNull Context context) {
        if (instance == null) {
            // Built on the application context, so the queue does not hold on to the caller's
            // context.
            instance = new RequestManager(Volley.newRequestQueue(context.getApplicationContext()));
        }
    }

    @NonNull
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("RequestManager not init");
        }
        return instance;
    }

    @NonNull
    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public synchronized void addRequest(@NonNull String key, @NonNull Request<?> request) {
        Request<?> old = requests.put(key, request);
        // Adding the same request object again under its key does not cancel it.
        if (old != null && old != request) old.cancel();
        // The tag is set before queueing so the finished listener can map the request back to its
        // key.
        request.setTag(key);
        requestQueue.add(request);
    }

    /**
     * Cancels and returns the request under key, null when there is none.
     */
    @Nullable
    public synchronized Request<?> removeRequest(@NonNull String key) {
        Request<?> request = requests.remove(key);
        if (request != null) request.cancel();
        return request;
    }
}
