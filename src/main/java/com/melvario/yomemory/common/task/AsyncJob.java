/*
 * Base for data sources whose responses parse as ServerResponse and which always run in ASYNC
 * thread mode. The flag is volatile, so a cancel made on one thread is seen by the thread that
 * checks isCancelled.
 */
package com.melvario.yomemory.common.task;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.b.cache.ServerResponse;

import org.melvario.net.BaseModel;
import org.melvario.net.DataSource;
import org.melvario.util.Cancelable;
import org.melvario.util.ThreadMode2;

public abstract class AsyncJob<R extends BaseModel, T> implements
        DataSource<ServerResponse, R, T>,
        Cancelable {
    /**
     * Set only by cancel, never cleared, and reported by isCancelled.
     */
    private volatile boolean finished = false;

    @Override
    public Class<ServerResponse> getDataClass() {
        return ServerResponse.class;
    }

    @Override
    @NonNull
    public final ThreadMode2 getThreadMode() {
        return ThreadMode2.ASYNC;
    }

    @Override
    public boolean isCancelled() {
        return this.finished;
    }

    @Override
    public void cancel() {
        this.finished = true;
    }
}
