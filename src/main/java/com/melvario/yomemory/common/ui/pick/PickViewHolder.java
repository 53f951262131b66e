/*
 * Base row holder for the pick adapter. It narrows the generic bind to bindData with a typed item
 * and exposes the optional checkable selector that the adapter wires to the selection model. When
 * getSelector returns null, the adapter binds the row as plain data with no selection handling.
 */
package com.melvario.yomemory.common.ui.pick;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.melvario.ui.ActivityProvider;
import org.melvario.ui.Selectable2;
import org.melvario.ui.adapter.BaseViewHolder;

public abstract class PickViewHolder<K, D, M extends PickSelection<K>, V extends PickItem<K, M>, A extends PickAdapter<K, D, M, V, ?>> extends BaseViewHolder<D, A> {
    private final boolean selectable;

    protected PickViewHolder(A adapter, ViewGroup parent, int layoutId) {
        this(adapter, parent, layoutId, false);
    }

    protected PickViewHolder(A adapter, ViewGroup parent, int layoutId, boolean selectable) {
        super(adapter, parent, layoutId);
        this.selectable = selectable;
    }

    @Override
    protected final boolean bindItem(@NonNull D data, @NonNull LayoutInflater inflater, @NonNull ActivityProvider item) {
        //noinspection unchecked
        return bindData(data, inflater, (V) item);
    }

    @Nullable
    public abstract Selectable2 getSelector();

    protected abstract boolean bindData(@NonNull D data, @NonNull LayoutInflater inflater, @NonNull V item);
}
