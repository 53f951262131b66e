package org.melvario.net;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.LinkedList;

import org.melvario.ui.UiUtil;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ThreadBound;

/**
 * Loads raw bytes through Volley. Concurrent loads of one key share a single request, and
 * deliveries are grouped on the main looper. The maps are unsynchronized, so load must run on the
 * main thread, where Volley delivers and the batch runs.
 */
public class BytesLoader {

    /**
     * The cache implementation to be used before calling into volley.
     */
    @NonNull
    private final RequestCache cache;

    /**
     * HashMap of Cache keys -> PendingRequest used to track in-flight requests so
     * that we can coalesce multiple requests to the same URL into a single network request.
     */
    private final HashMap<String, PendingRequest> pending = new HashMap<String, PendingRequest>();

    /**
     * Finished requests waiting for the next batch run, keyed by cache key. A second finish for
     * the same key before the run replaces the first.
     */
    private final HashMap<String, PendingRequest> batched = new HashMap<String, PendingRequest>();

    /**
     * The volley queue
     */
    @NonNull
    private final RequestQueue queue;
    /**
     * The callback Runnable that performs response delivery.
     */
    private Runnable batchRunnable;
    /**
     * The amount of time to wait to batch responses together before delivering them.
     */
    private int batchDelayMs = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * While false, load never reads the cache and responses are never stored.
     */
    private boolean cacheEnabled = true;

    public BytesLoader(@NonNull RequestQueue queue, @Nullable RequestCache cache) {
        this.queue = queue;
        // A null cache becomes NO_CACHE, so later cache calls never need a null check.
        this.cache = (cache == null ? RequestCache.NO_CACHE : cache);
    }

    /**
     * Issues a request with the given URL if its bytes are not available
     * in the cache, and returns a container that holds all of the data
     * relating to the request.
     *
     * @param url      URL of the file to be loaded
     * @param listener listener notified when the file is available
     * @return containter
     */
    public ImageContainer load(@NonNull final String url, final ContainerListener listener) {
        // The key is currently the URL unchanged, so two spellings of one address load separately.
        final String cacheKey = BytesLoader.normalizeUrl(url);

        // Try to look up the request in the cache.
        if (cacheEnabled) {
            byte[] cached = cache.get(cacheKey);
            // Null or empty counts as a miss. NO_CACHE always returns an empty array, so with it
            // every lookup goes to the network.
            if (!CollectionUtils.isEmpty(cached)) {
                // Return the cached bytes.
                final ImageContainer container = new ImageContainer(cached, url, cacheKey, null);
                // A hit is reported with fromCache true on the listener's thread mode. The
                // returned container already holds the bytes.
                UiUtil.runOnThread("FileLoader.response", listener.getThreadMode(), new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(container, true);
                    }
                });

                return container;
            }
        }

        ImageContainer container = new ImageContainer(null, url, cacheKey, listener);

        // Check to see if a request is already in-flight.
        PendingRequest pendingRequest = pending.get(cacheKey);
        // A later load for an in-flight key only joins the existing request. No second network
        // call is made.
        if (pendingRequest != null) {
            // If it is, add this request to the list of listeners.
            pendingRequest.addContainer(container);
            return container;
        }

        // The request is not already in flight. Send the new request to the network and
        // track it.
        Request<byte[]> newRequest = this.createRequest(url, cacheKey);

        queue.add(newRequest);
        // The entry stays until the response or error removes it. Loads arriving until then
        // coalesce.
        pending.put(cacheKey, new PendingRequest(newRequest, container));
        return container;
    }

    /**
     * Creates a new bytes request.
     *
     * @param requestUrl URL of the file to be loaded
     * @param cacheKey   Cache key to use with {@link RequestCache}.
     * @return A new request object.
     */
    protected Request<byte[]> createRequest(String requestUrl, final String cacheKey) {
        // Both callbacks route by cacheKey, not URL, to find the pending entry.
        return new ByteRequest(
                requestUrl,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        BytesLoader.this.onBytesResponse(cacheKey, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        BytesLoader.this.onErrorResponse(cacheKey, error);
                    }
                });
    }

    protected void onBytesResponse(String cacheKey, byte[] response) {
        // cache the file if active
        if (this.cacheEnabled) {
            // Storing happens before the pending lookup, so bytes are cached even when no entry
            // waits for them.
            cache.put(cacheKey, response);
        }
        // remove the request from the list of in-flight requests.
        PendingRequest request = pending.remove(cacheKey);
        // Null when no entry exists for this key. Nothing is delivered then.
        if (request != null) {
            // Update the response bytes.
            request.bytes = response;
            // Deliver the response to all the containers.
            scheduleBatch(cacheKey, request);
        }
    }

    protected void onErrorResponse(String cacheKey, VolleyError error) {
        // Notify the containers of the error.
        PendingRequest request = pending.remove(cacheKey);
        if (request != null) {
            request.setError(error);
            scheduleBatch(cacheKey, request);
        }
    }

    private void scheduleBatch(String cacheKey, PendingRequest pendingRequest) {
        // Deliver the response to all the containers.
        batched.put(cacheKey, pendingRequest);

        // Only one runnable is posted at a time. Every response finishing within batchDelayMs (100
        // ms) of the first joins that delivery.
        if (batchRunnable == null) {
            batchRunnable = new Runnable() {
                @Override
                public void run() {
                    for (final PendingRequest waiting : batched.values()) {
                        for (final ImageContainer container : waiting.containers) {
                            // Skip containers without a listener.
                            if (container.listener == null) {
                                // The listener is null when load was given null. Such containers
                                // stay in the list but get nothing.
                                continue;
                            }

                            // deliver the response
                            UiUtil.runOnThread("FileLoader.batchResponse", container.listener.getThreadMode(), new Runnable() {
                                @Override
                                public void run() {
                                    // Send the batched response
                                    if (waiting.getError() == null) {
                                        // Update the container's files and notify the listener.
                                        container.bytes = waiting.bytes;
                                        container.listener.onResult(container, false);
                                    } else {
                                        container.listener.onErrorResponse(waiting.getError());
                                    }
                                }
                            });


                        }
                    }
                    // Clear out all of the batched requests.
                    batched.clear();
                    // Reset after clearing, so the next finished request posts a fresh runnable.
                    batchRunnable = null;
                }
            };

            // Set up the Runnable to deliver the batched responses.
            handler.postDelayed(batchRunnable, batchDelayMs);
        }
    }

    /**
     * Produces the cache key for a URL; currently the URL itself.
     *
     * @param url the URL to use for processing
     * @return the cache key
     */
    private static String normalizeUrl(String url) {
        return url;
    }

    /**
     * Interface implemented by the listener, similar to volley's {@link Response.ErrorListener} but including
     * additional context when dealing with files.
     */
    public interface ContainerListener extends Response.ErrorListener, ThreadBound {

        /**
         * Called when the file is available to use on a client.
         *
         * @param container      the file container
         * @param fromCache True if the bytes were returned through the cache, false if not.
         */
        void onResult(ImageContainer container, boolean fromCache);
    }

    /**
     * Simple cache adapter interface. If provided to the BytesLoader it will be used
     * before dispatching to the network.
     */
    public interface RequestCache {

        /**
         * Null-object cache: get always misses with an empty array, and put discards.
         */
        RequestCache NO_CACHE = new RequestCache() {
            @Override
            public byte[] get(String key) {
                return new byte[0];
            }

            @Override
            public void put(String key, byte[] value) {
            }
        };

        /**
         * Retrieves the bytes specified by the key.
         */
        byte[] get( String key);

        /**
         * Stores an file in the cache.
         */
        void put(String key, byte[] bytes);
    }

    /**
     * Container object for all of the data surrounding an file request.
     */
    public class ImageContainer {
        /**
         * The most relevant data for the file.
         */
        private byte[] bytes;

        /**
         * The request URL that was specified.
         */
        @NonNull
        private final String requestUrl;

        /**
         * The cache key for the request.
         */
        @NonNull
        private final String cacheKey;

        /**
         * The listener to notify when the file is available.
         */
        @Nullable
        private final ContainerListener listener;

        /**
         * Constructs a container object.
         *
         * @param bytes      The most relevant data for the file.
         * @param requestUrl The the request URL that was specified
         * @param cacheKey   The cache key that is associated with the file request.
         * @param listener   The listener to notify, or null.
         */
        public ImageContainer(byte[] bytes, @NonNull String requestUrl, @NonNull String cacheKey,
                              @Nullable ContainerListener listener) {
            this.bytes = bytes;
            this.requestUrl = requestUrl;
            this.cacheKey = cacheKey;
            this.listener = listener;
        }

        public byte[] getBytes() {
            return this.bytes;
        }

        @NonNull
        public String getRequestUrl() {
            return this.requestUrl;
        }
    }


    /**
     * One network request plus every container waiting on it. Either bytes or an error is filled
     * in before the entry is batched.
     */
    private class PendingRequest {
        private final Request<?> request;
        private final LinkedList<ImageContainer> containers;

        private VolleyError error;

        private byte[] bytes;

        public PendingRequest(Request<?> request, ImageContainer container) {
            containers = new LinkedList<ImageContainer>();
            this.request = request;
            containers.add(container);
        }

        public VolleyError getError() {
            return error;
        }

        public void setError(VolleyError error) {
            this.error = error;
        }

        public void addContainer(ImageContainer container) {
            containers.add(container);
        }
    }
}
