/*
 * Volley error listener that turns a failure into a redirect, a delayed retry or a final
 * ResultListener.onComplete call. The owner must pass the request in through accept before errors
 * arrive. Redirects re-add a copy carrying the Location URL, and retries re-add the same request
 * after 2500 ms; both go to RequestManager under the key held in url. cancel only silences later
 * error handling.
 */
package org.melvario.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.melvario.model.Consumer;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.RetryException;
import org.melvario.util.RetryPolicy;
import org.melvario.util.ThreadMode2;

public class NetRequest<T, R, RD extends Reloadable<T>> implements Response.ErrorListener, Consumer<RD> {

    @NonNull
    final String url;
    @NonNull
    final R tag;
    @NonNull
    final ResultListener<R> listener;
    @Nullable
    final RetryPolicy retryPolicy;
    protected RD response;
    /**
     * Volatile because cancel and onErrorResponse may run on different threads.
     */
    private volatile boolean cancelled = false;

    protected NetRequest(@NonNull String url, @NonNull R tag, @NonNull ResultListener<R> listener, RetryPolicy retryPolicy) {
        this.url = url;
        this.tag = tag;
        this.listener = listener;
        this.retryPolicy = retryPolicy;
    }

    public boolean hasNoResponse() {
        return response == null;
    }

    @Override
    public void accept(@NonNull RD response) {
        this.response = response;
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        // A cancelled handler, or one that never received a request through accept, swallows the
        // error without notifying the listener.
        if (!this.cancelled && !this.hasNoResponse()) {
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                // follow redirects to the new location
                if (null != this.response && (301 == statusCode || statusCode == 302 || statusCode == 303)) {
                    String newUrl = error.networkResponse.headers.get("Location");
                    RequestManager.getInstance().addRequest(this.url, this.response.withUrl(newUrl));
                    return;
                }
            }

            // exception
            RetryException exception = new RetryException(error);

            // retry
            boolean retry = false;
            if (this.retryPolicy != null) {
                try {
                    // Returning normally means another attempt is allowed, while a RetryException
                    // means retries are exhausted. Without a policy, the first error is final.
                    this.retryPolicy.retry(error);
                    retry = true;
                } catch (RetryException e) {
                    exception = e;
                }
            }

            // callback after retry
            if (!retry) {
                // A cancelled listener receives no completion call.
                if (!this.listener.isCancelled()) {
                    final RetryException exception_tmp = exception;
                    UiUtil.runOnThread("Net.onErrorResponse", this.listener.getThreadMode(), new Runnable() {
                        @Override
                        public void run() {
                            NetRequest.this.listener.onComplete(NetRequest.this.tag, exception_tmp);
                        }
                    });
                }
            } else {
                LogUtil.debug("Net.onErrorResponse", "Retry: " + this.retryPolicy.getCurrentRetryCount() + "/" + this.retryPolicy.getMaxRetryCount() + ", cause=" + error.getMessage(), null);
                // Progress is reported on the current thread as (max, current), for example
                // onProgress(3, 1) on the first retry of a policy that reports a maximum of 3.
                this.listener.onProgress(this.retryPolicy.getMaxRetryCount(), this.retryPolicy.getCurrentRetryCount());

                // The delay is a fixed 2500 ms on an async thread, whatever the policy's own
                // settings.
                UiUtil.runOnThreadDelayed("NetRequestRetry", ThreadMode2.ASYNC, 2500, new Runnable() {
                    @Override
                    public void run() {
                        RequestManager
                                .getInstance()
                                .addRequest(
                                        NetRequest.this.url,
                                        NetRequest.this.response.asRequest()
                                );
                    }
                });
            }
        }
    }

    /**
     * This does not cancel the Volley request; it only stops the handling of its later errors.
     */
    public void cancel() {
        this.cancelled = true;
    }
}
