/*
 * Icon-style view holder for a FavoriteItem. It inflates the icon item layout through
 * FavoriteItemHolder and wires the icon box so that a tap forwards the bound item to the click
 * listener and a long press forwards it to the optional long-click listener. Both handlers call
 * getCurrentItem() when the event fires instead of capturing an item at construction, so a
 * recycled holder reports whatever it is bound to at that moment.
 */
package com.melvario.yomemory.common.favorite;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;

import org.melvario.ui.adapter.ItemAdapter;

public class FavoriteIconItemHolder extends FavoriteItemHolder {
    private final View iconBox;

    public FavoriteIconItemHolder(@NonNull final ItemAdapter adapter, //
                                  @NonNull final ViewGroup parent, //
                                  @NonNull final ItemClickListener<FavoriteItem> clickListener) {
        // Convenience form with no action or long-click listener. Long presses on the icon are
        // then consumed without doing anything.
        this(adapter, parent, clickListener, null, null);
    }

    public FavoriteIconItemHolder(@NonNull final ItemAdapter adapter, //
                                  @NonNull final ViewGroup parent, //
                                  @NonNull final ItemClickListener<FavoriteItem> clickListener, //
                                  @Nullable final ActionListener<FavoriteItem> actionListener, //
                                  @Nullable final LongClickListener<FavoriteItem> longClickListener) {
        super(adapter, parent, R.layout.client_object_favorite_icon_item, clickListener, actionListener, longClickListener);

        iconBox = findView(itemView, R.id.object_favorite_icon_box);
        iconBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoriteItem item = getCurrentItem();
                // A null current item turns the tap into a no-op instead of passing null to a
                // listener declared non-null.
                if (null == item)
                    return;
                clickListener.onItemClick(item);
            }
        });
        iconBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FavoriteItem item = getCurrentItem();
                // Returning true consumes the long press even when there is nothing to handle, so
                // Android does not also fire the click listener when the finger lifts.
                if (null == item || null == longClickListener)
                    return true;
                return longClickListener.onLongClick(item);
            }
        });
    }

}
