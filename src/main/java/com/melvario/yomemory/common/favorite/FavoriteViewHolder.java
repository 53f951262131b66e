/*
 * Base adapter view holder for favorite entries. It stores a required click listener and optional
 * action and long-click listeners for subclasses to wire to their views. The five-argument
 * constructor delegates with a null long-click listener. Each of the three nested callbacks
 * receives the non-null bound entry; the action and long-click callbacks return a boolean.
 */
package com.melvario.yomemory.common.favorite;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import org.melvario.ui.adapter.ItemAdapter;

public abstract class FavoriteViewHolder<F extends FavoriteEntry<?, ?>>
        extends ItemAdapter.ItemViewHolder<F, ItemAdapter> {

    @NonNull
    protected final ItemClickListener<F> clickListener;
    /**
     * Null when the holder was built without actions, so subclasses must check it before calling.
     */
    @Nullable
    protected final ActionListener<F> actionListener;
    /**
     * Null when no long-click handling was given. The holders shown then consume the long press
     * without calling it.
     */
    @Nullable
    protected final LongClickListener<F> longClickListener;

    public FavoriteViewHolder(@NonNull final ItemAdapter adapter, //
                              @NonNull final ViewGroup parent, //
                              @NonNull final int itemViewResId, //
                              @NonNull final FavoriteViewHolder.ItemClickListener<F> clickListener, //
                              @Nullable FavoriteViewHolder.ActionListener<F> actionListener) {
        this(adapter, parent, itemViewResId, clickListener, actionListener, null);
    }

    public FavoriteViewHolder(@NonNull final ItemAdapter adapter, @NonNull ViewGroup parent, int layoutId,
                              @NonNull ItemClickListener<F> clickListener,
                              @Nullable ActionListener<F> actionListener,
                              @Nullable LongClickListener<F> longClickListener) {
        super(adapter, parent, layoutId);
        this.clickListener = clickListener;
        this.actionListener = actionListener;
        this.longClickListener = longClickListener;
    }


    public interface ItemClickListener<F extends FavoriteEntry<?, ?>> {
        void onItemClick(@NonNull F item);
    }

    public interface ActionListener<F extends FavoriteEntry<?, ?>> {
        boolean onAction(@NonNull F item);
    }

    public interface LongClickListener<F extends FavoriteEntry<?, ?>> {
        /**
         * The holders shown return this value straight from Android's OnLongClickListener, so true
         * marks the long press as consumed.
         */
        boolean onLongClick(@NonNull F item);
    }
}
