/*
 * Result listener for URL parameters. cancel sets a plain flag that isCancelled reports, and
 * nothing clears it.
 */
package com.melvario.yomemory.common.task;

import org.melvario.net.ResultListener;
import org.melvario.net.UrlParams;

public abstract class CancellableTask implements ResultListener<UrlParams> {
    private boolean done = false;

    @Override
    public boolean isCancelled() {
        return done;
    }

    @Override
    public void cancel() {
        done = true;
    }
}
