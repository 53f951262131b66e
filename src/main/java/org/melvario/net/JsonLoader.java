/*
 * Loads JSON from the configured server and turns responses into DataSource callbacks, answering
 * from cache2 caches where it can. load builds the URL including client parameters and uses it as
 * the cache key. It answers from cache when allowed, otherwise it queues a JsonRequest through
 * RequestManager under the processor key. JsonResponseListener parses the response with Gson,
 * caches its JSON asynchronously and converts it to the result type on the callback's thread;
 * DefaultJsonRequest handles errors, redirects and retries. The singleton's constructor registers
 * the SESSION and LONG caches, so getInstance must be called before any load.
 */
package org.melvario.net;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonElement;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.melvario.cache2.CacheCodec;
import org.melvario.cache2.CacheConfig;
import org.melvario.cache2.CacheFactory;
import org.melvario.cache2.CachePolicy;
import org.melvario.ui.UiUtil;
import org.melvario.util.DefaultRetryPolicy;
import org.melvario.util.LogUtil;
import org.melvario.util.RetryPolicy;
import org.melvario.util.ThreadMode2;

import java.util.Map;

public class JsonLoader {

    private final Application application;
    private final ServerConfig config;

    /**
     * Created lazily by getInstance; once it exists, later getInstance arguments are ignored.
     */
    private static JsonLoader instance;

    // constructor

    private JsonLoader(@NonNull Application application, @NonNull ServerConfig config) {
        this.application = application;
        this.config = config;

        // SESSION entries expire after 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        CacheFactory.getInstance().register(new CacheConfig("net.json." + CacheMode.SESSION.name(), JsonElement.class, CachePolicy.memoryDiskTemp, new CacheCodec.JsonCodec<JsonElement>(), false, 24 * 60 * 60 * 1000L));
        // LONG entries expire after 30 days, 2,592,000,000 ms. This exceeds the int range, but 30
        // × 24 × 60 × 60 is computed first as the int 2,592,000 and the 1000L then makes the final
        // multiplication long. No cache is registered for NONE; NONE-mode responses are written
        // into SESSION instead.
        CacheFactory.getInstance().register(new CacheConfig("net.json." + CacheMode.LONG.name(), JsonElement.class, CachePolicy.memoryDiskStable, new CacheCodec.JsonCodec<JsonElement>(), false, 30 * 24 * 60 * 60 * 1000L));
    }

    /**
     * The first call wins; its application and config are used for the life of the process.
     */
    public static synchronized JsonLoader getInstance(@NonNull Application application, @NonNull ServerConfig config) {
        if (JsonLoader.instance == null) {
            JsonLoader.instance = new JsonLoader(application, config);
        }

        return JsonLoader.instance;
    }

    // about parameters

    @SuppressWarnings("unchecked")
    private static UrlBuilder createUrl(@NonNull ServerConfig config, UrlParams params) {
        UrlBuilder url = new UrlBuilder(config.getProtocol(), config.getHost(), config.getPort());

        url.setPath(params.getPath());
        url.setFragment(params.getFragment());

        // put all args
        for (Map.Entry<String, Object> entry : params.getArgs().entrySet()) {
            url.addParam(entry.getKey(), entry.getValue());
        }

        return url;
    }

    private int getVersionCode() {
        PackageManager manager = application.getPackageManager();
        // Stays 0 when the package info cannot be read; the exception is swallowed.
        int code = 0;

        try {
            PackageInfo info = manager.getPackageInfo(application.getPackageName(), 0);
            code = info.versionCode;
        } catch (Exception e) {
        }
        return code;
    }

    private UrlBuilder createUrlWithDefaults(@NonNull ServerConfig config, UrlParams params) {
        UrlBuilder url = JsonLoader.createUrl(config, params);

        // These client parameters become part of the cache key, so a new version code changes
        // every key and entries cached under the old version are no longer found.
        url.addParam("client_os", "android");
        url.addParam("client_version", this.getVersionCode());

        return url;
    }

    // request

    @SuppressWarnings("unchecked")
    public <S extends JsonData, R extends BaseModel, T> void load(@NonNull String processor, @NonNull UrlParams urlParams, @NonNull DataSource<S, R, T> callback, @NonNull ResultListener<UrlParams> listener, @NonNull CacheMode cacheMode) {
        // NONE maps to no cache read and dropping any stored entry; SESSION and LONG map to
        // reading the cache and keeping it. skipFirst is always false here, so a cache hit ends
        // the load.
        this.load(processor, urlParams, callback, listener, cacheMode != CacheMode.NONE, cacheMode, cacheMode == CacheMode.NONE, false);
    }

    @SuppressWarnings("unchecked")
    public <S extends JsonData, R extends BaseModel, T> void load(@NonNull String processor, @NonNull UrlParams urlParams, @NonNull DataSource<S, R, T> callback, @NonNull ResultListener<UrlParams> listener, boolean useCache, @NonNull CacheMode cacheMode, boolean drop, boolean skipFirst) {
        RequestManager requestManager = RequestManager.getInstance();
        // Takes any earlier request for this processor out of RequestManager before a new one is
        // added under the same key.
        requestManager.removeRequest(processor);

        UrlBuilder url = this.createUrlWithDefaults(this.config, urlParams);
        String cacheKey = url.toUri().toString();
        JsonResponseListener<S, R, T> responseListener = new JsonResponseListener<S, R, T>(this.config, cacheMode, urlParams, callback);
        // get cache
        CacheFactory factory = CacheFactory.getInstance();
        String cacheName = "net.json." + cacheMode.name();
        if (useCache) {
            // Any exception from the cache read is swallowed and the load falls through to the
            // network.
            try {
                JsonElement result = (JsonElement) factory.get(cacheName, cacheKey);
                if (result != null) {
                    // A cache hit is parsed synchronously on the calling thread, not through
                    // runOnThread. With skipFirst true the cached result is delivered and a fresh
                    // network request still follows.
                    responseListener.parseJson(result);
                    if (!skipFirst) return;
                }
            } catch (Exception e) {
            }
        }
        // drop the cached response if requested
        if (drop) {
            factory.remove(cacheName, cacheKey);
        }
        // add some parameters
        url.addParam("_s_ct", System.currentTimeMillis());
        // send a request
        String uri = url.toUri().toString();
        // The processor, not the URL, goes into NetRequest's url field, so redirects and retries
        // are re-added to RequestManager under the processor key.
        DefaultJsonRequest errorListener = new JsonLoader.DefaultJsonRequest(processor, urlParams, listener);
        JsonRequest request = new JsonRequest(uri, null, responseListener, errorListener);

        // Without this accept, NetRequest.hasNoResponse stays true and every error for this
        // request is ignored, including redirects and retries.
        errorListener.accept(request);

        // Volley's own HTTP cache is used only when a cache mode other than NONE was chosen.
        request.setShouldCache(CacheMode.NONE != cacheMode);
        requestManager.addRequest(processor, request);
    }

    // cancel

    public void cancel(@NonNull String processor) {
        // A null or non-JsonRequest result is skipped by the isInstance check.
        Request<?> request = RequestManager.getInstance().removeRequest(processor);

        if (JsonRequest.class.isInstance(request)) {
            JsonRequest sticRequest = (JsonRequest) request;
            JsonResponseListener<?, ?, ?> stickListener = (JsonResponseListener<?, ?, ?>) sticRequest.listener;
            // Cancelling the DataSource makes onResponse and parseJson return early. Cancelling
            // the error listener stops later retries, redirects and error reports.
            stickListener.callback.cancel();

            DefaultJsonRequest stickErrorListener = (DefaultJsonRequest) sticRequest.getErrorListener();
            stickErrorListener.cancel();
        }
    }


    /**
     * Network success path for one load: it validates the payload, caches it and converts it for
     * the DataSource.
     */
    private class JsonResponseListener<S extends JsonData, R extends BaseModel, T> implements Response.Listener<JSONObject> {
        @NonNull
        final ServerConfig config;
        @NonNull
        final CacheMode cacheMode;
        @NonNull
        final UrlParams params;
        @NonNull
        final DataSource<S, R, T> callback;

        JsonResponseListener(@NonNull ServerConfig config, @NonNull CacheMode cacheMode, @NonNull UrlParams urlParam, @NonNull DataSource<S, R, T> callback) {
            this.config = config;
            this.cacheMode = cacheMode;
            this.params = urlParam;
            this.callback = callback;
        }

        @Override
        public void onResponse(JSONObject response) {
            if (this.callback.isCancelled()) return;

            // The JSONObject is serialized back to text so Gson can map it onto the DataSource's
            // data class.
            final String json = response.toString();
            Gson gson = new Gson();
            Exception error = null;
            S data = null;

            try {
                data = gson.fromJson(json, callback.getDataClass());
            } catch (Exception e) {
                error = e;
            }

            try {
                // to result
                if (null != error || null == data || null == data.getJson()) {
                    LogUtil.error("NetJsonSource", "process server response failed", error);

                    final S tmp = data;
                    UiUtil.runOnThread("NetJsonSource.onResponseFailed", callback.getThreadMode(), new Runnable() {
                        @Override
                        public void run() {
                            callback.isDataValid(tmp);
                        }
                    });
                    return;
                }
            } catch (Exception e) {
                // An exception while checking the payload drops the response without any callback.
                return;
            }

            final JsonElement jsonElement = data.getJson();
            // write cache
            UiUtil.runOnThread("NetJsonSource.putCache", ThreadMode2.ASYNC, new Runnable() {
                @Override
                public void run() {
                    try {
                        // The key is rebuilt from config and params without "_s_ct", so it matches
                        // the key load computed, as long as the params were not changed in
                        // between.
                        String cacheKey = JsonLoader.this.createUrlWithDefaults(JsonResponseListener.this.config, JsonResponseListener.this.params).toUri().toString();
                        String cacheName;
                        // Responses for NONE loads are stored in SESSION, so a later SESSION load
                        // of the same URL can be answered from them.
                        if (CacheMode.NONE == JsonResponseListener.this.cacheMode) {
                            cacheName = "net.json." + CacheMode.SESSION.name();
                        } else {
                            cacheName = "net.json." + JsonResponseListener.this.cacheMode.name();
                        }
                        CacheFactory.getInstance().put(cacheName, cacheKey, jsonElement);
                    } catch (Exception e) {
                        LogUtil.error("NetJsonSource", "put cache failed", e);
                    }
                }
            });
            // parse json
            UiUtil.runOnThread("NetJsonSource.onCacheResponse", callback.getThreadMode(), new Runnable() {
                @Override
                public void run() {
                    JsonResponseListener.this.parseJson(jsonElement);
                }
            });
        }

        /**
         * Shared by cache hits and network responses. A non-null parse result goes to
         * isResultValid and a null one to handleEmpty. Any exception also ends in handleEmpty, and
         * an exception thrown by handleEmpty itself is swallowed.
         */
        void parseJson(@NonNull JsonElement jsonElement) {
            if (callback.isCancelled()) return;

            try {
                R result = new Gson().fromJson(jsonElement, callback.getResultClass());
                T t = callback.parse(result);

                if (null != t) {
                    this.callback.isResultValid(t);
                } else {
                    this.callback.handleEmpty();
                }
            } catch (Exception e) {
                LogUtil.error("NetJsonSource", "process server result failed", e);
                try {
                    this.callback.handleEmpty();
                } catch (Exception e1) {
                }
            }
        }

    }

    /**
     * Error listener for JSON loads: NetRequest with UrlParams as the tag passed to onComplete and
     * JsonRequest as the request that redirects copy and retries resubmit.
     */
    private static class DefaultJsonRequest extends NetRequest<JSONObject, UrlParams, JsonRequest> implements Response.ErrorListener {

        DefaultJsonRequest(@NonNull String processor, @NonNull UrlParams urlParams, @NonNull ResultListener<UrlParams> listener) {
            this(processor, urlParams, listener, new DefaultRetryPolicy(2500, 3, 1.0F));
        }

        DefaultJsonRequest(@NonNull String processor, @NonNull UrlParams urlParams, @NonNull ResultListener<UrlParams> listener, RetryPolicy retryPolicy) {
            super(processor, urlParams, listener, retryPolicy);
        }

    }

}
