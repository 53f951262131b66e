/*
 * Volley JSON object request that keeps its body and success listener so it can be recreated for
 * another URL. NetRequest uses this to follow redirects and to resubmit retries. JsonLoader reads
 * the package-private listener field to reach the DataSource when cancelling.
 */
package org.melvario.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class JsonRequest extends JsonObjectRequest implements Reloadable<JSONObject> {

    private final JSONObject body;
    final Response.Listener<JSONObject> listener;

    public JsonRequest(int method, @NonNull String url, @Nullable JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.body = jsonRequest;
        this.listener = listener;
    }

    public JsonRequest(@NonNull String url, @Nullable JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Method 0 is Volley's GET.
        this(0, url, jsonRequest, listener, errorListener);
    }

    @Override
    public JsonRequest withUrl(@NonNull String newUrl) {
        return this.copyWithUrl(newUrl);
    }

    public JsonRequest copyWithUrl(@NonNull String newUrl) {
        // Only the URL, body and both listeners carry over; settings applied to this request
        // later, such as shouldCache, start from Volley's defaults in the copy.
        return new JsonRequest(newUrl, this.body, this.listener, this.getErrorListener());
    }

    @Override
    public Request<JSONObject> asRequest() {
        // Retries resubmit this same instance rather than a copy.
        return this;
    }

}
