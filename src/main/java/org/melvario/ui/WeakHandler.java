/*
 * A Handler that keeps only a weak reference to its owner, so queued messages do not keep the
 * owner reachable. getOwner returns null once the owner is collected.
 */
package org.melvario.ui;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

public class WeakHandler<Owner> extends Handler {

    @NonNull
    private final WeakReference<Owner> owner;

    protected WeakHandler(@NonNull Owner owner) {
        this.owner = new WeakReference<>(owner);
    }

    @Nullable
    public final Owner getOwner() {
        return owner.get();
    }
}
