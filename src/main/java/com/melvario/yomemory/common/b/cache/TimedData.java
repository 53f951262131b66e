/*
 * Pairs a serializable value with a long timestamp. Both are set once in the constructor and are
 * only read afterwards.
 */
package com.melvario.yomemory.common.b.cache;

import org.melvario.net.BaseModel;

import java.io.Serializable;

public class TimedData<T extends Serializable> extends BaseModel implements Serializable {
    private final long time;
    private final T data;

    public TimedData(long time, T data) {
        this.time = time;
        this.data = data;
    }

    public long getTime() {
        return this.time;
    }

    public T getData() {
        return this.data;
    }
}
