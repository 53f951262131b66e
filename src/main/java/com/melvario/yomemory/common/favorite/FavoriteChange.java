/*
 * Immutable event that carries the id and data of a favorite target, plus the time the event
 * object was built (taken from TimeUtil.now()). Added and Removed give the direction through their
 * type alone. FavoriteMenuController posts them as sticky events.
 */
package com.melvario.yomemory.common.favorite;

import android.support.annotation.NonNull;

import org.melvario.g.time.TimeUtil;

public class FavoriteChange<ID, D> {
    @NonNull
    private final ID id;
    @NonNull
    private final D data;
    /**
     * Set once in the constructor, so it records when the change object was built, not when a
     * subscriber handles it.
     */
    private final long time;

    FavoriteChange(@NonNull final ID id, @NonNull final D data) {
        this.id = id;
        this.data = data;
        this.time = TimeUtil.now();
    }

    @NonNull
    public ID getId() {
        return id;
    }

    @NonNull
    public D getData() {
        return data;
    }

    public long getTime() {
        return time;
    }

    public static class Removed<ID, D> extends FavoriteChange<ID, D> {
        public Removed(@NonNull final ID id, @NonNull final D data) {
            super(id, data);
        }
    }

    public static class Added<ID, D> extends FavoriteChange<ID, D> {
        public Added(@NonNull final ID id, @NonNull final D data) {
            super(id, data);
        }
    }
}
