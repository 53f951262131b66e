/*
 * Each retry call counts one attempt and enlarges the timeout. The call that pushes the count past
 * maxRetries throws, so with maxRetries 2 the third call throws.
 */
package org.melvario.util;

import android.support.annotation.NonNull;

/**
 * Allows maxRetries more attempts; the timeout grows by the backoff multiplier at each one.
 */
public class DefaultRetryPolicy implements RetryPolicy {

    private int currentTimeoutMs;
    private int currentRetryCount;
    private final int maxRetries;
    private final float backoffMultiplier;

    public DefaultRetryPolicy(int initialTimeoutMs, int maxRetries, float backoffMultiplier) {
        this.currentTimeoutMs = initialTimeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return currentRetryCount;
    }

    @Override
    public int getMaxRetryCount() {
        return maxRetries;
    }

    @Override
    public void retry(@NonNull Exception error) throws RetryException {
        currentRetryCount++;
        // The timeout grows by itself times the multiplier, with the fraction cut off. With 2500
        // ms and 1.0 it goes 5000, then 10000. It grows even on the call that throws.
        currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
        if (currentRetryCount > maxRetries) {
            throw new RetryException(error);
        }
    }
}
