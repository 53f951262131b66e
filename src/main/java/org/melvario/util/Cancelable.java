package org.melvario.util;

/**
 * A job or callback that can be cancelled; a cancelled one is no longer told its results.
 */
public interface Cancelable {
    boolean isCancelled();

    void cancel();
}
