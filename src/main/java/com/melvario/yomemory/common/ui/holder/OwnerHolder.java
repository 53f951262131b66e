/*
 * Generic immutable holder for one non-null owner of any type, returned as given by getOwner.
 */
package com.melvario.yomemory.common.ui.holder;

import android.support.annotation.NonNull;

public class OwnerHolder<T> {
    @NonNull
    private final T owner;

    public OwnerHolder(@NonNull T owner) {
        this.owner = owner;
    }

    @NonNull
    public T getOwner() {
        return owner;
    }
}
