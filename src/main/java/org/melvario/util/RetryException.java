package org.melvario.util;

import android.support.annotation.Nullable;

/**
 * A failed request, handed to the listener once retrying stops.
 */
public class RetryException extends Exception {

    public RetryException(@Nullable Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
