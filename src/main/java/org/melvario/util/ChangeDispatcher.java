/*
 * Reports object lifecycle events to subclass hooks, passing a display name instead of the object.
 * Each notify method starts a new thread that builds the name with describe and calls the matching
 * hook. Hooks therefore run off the caller's thread, and several notifications may arrive in any
 * order.
 */
package org.melvario.util;

import android.support.annotation.NonNull;

import org.melvario.mvc.Named;

public abstract class ChangeDispatcher {

    @NonNull
    protected String describe(@NonNull final Object target) {
        return Named.class.isInstance(target) ? ((Named) target).getName() : target.getClass().getSimpleName();
    }

    public final void notifyCreated(@NonNull final Object target) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onCreated(describe(target));
            }
        }).start();
    }

    public final void notifyUpdated(@NonNull final Object target) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onUpdated(describe(target));
            }
        }).start();
    }

    public final void notifyDeleted(@NonNull final Object target) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onDeleted(describe(target));
            }
        }).start();
    }

    public final void notifyRemoved(@NonNull final Object target) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onRemoved(describe(target));
            }
        }).start();
    }

    protected abstract void onCreated(@NonNull String name);
    protected abstract void onUpdated(@NonNull String name);
    protected abstract void onDeleted(@NonNull String name);
    protected abstract void onRemoved(@NonNull String name);
}
