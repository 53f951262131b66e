package org.melvario.util;

import android.support.annotation.NonNull;

/**
 * Decides whether a failed request is tried again.
 */
public interface RetryPolicy {

    int getCurrentRetryCount();

    int getMaxRetryCount();

    /**
     * Counts one more attempt for error; throws when no attempt is left.
     */
    void retry(@NonNull Exception error) throws RetryException;
}
