/*
 * Volley request that hands back the raw response body unchanged as a byte array at low priority.
 * Parsing only wraps the bytes with cache headers derived from the HTTP response. Delivery goes
 * through the overridable deliverBytes to the listener given at construction.
 */
package org.melvario.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

@SuppressWarnings({"Convert2Diamond", "unchecked"})
public class ByteRequest extends Request<byte[]> {

    private final static Object LOCK = new Object();
    private final Response.Listener<byte[]> listener;

    @Override
    protected void deliverResponse(byte[] object) {
        // Routing through deliverBytes lets subclasses change delivery without touching Volley's
        // deliverResponse contract.
        this.deliverBytes(object);
    }

    public ByteRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public ByteRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        // Method 0 is Volley's GET.
        this(0, url, listener, errorListener);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(final NetworkResponse response) {
        // The static LOCK serializes parsing across all ByteRequest instances, so only one body is
        // wrapped at a time.
        synchronized (LOCK) {
            if (response.data != null) {
                try {
                    // The cache entry comes from the response headers, so Volley's own cache
                    // honours the server's caching directives.
                    return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
                } catch (final OutOfMemoryError e) {
                    VolleyLog.e("Caught OOM for %d byte image, url=%s", response.data.length, this.getUrl());
                    return Response.error(new ParseError(e));
                }
            } else {
                // A missing body becomes a ParseError instead of a success with null bytes.
                return Response.error(new ParseError(response));
            }
        }
    }

    @Override
    public Request.Priority getPriority() {
        // LOW lets normal and higher priority requests in the same queue be dispatched first.
        return Request.Priority.LOW;
    }

    /**
     * Delivers the response bytes to the listener.
     */
    protected void deliverBytes(final byte[] bytes) {
        this.listener.onResponse(bytes);
    }
}
