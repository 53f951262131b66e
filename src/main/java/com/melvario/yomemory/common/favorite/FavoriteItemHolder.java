/*
 * Binds a favorite item's icon and a checked-dependent add/remove toggle icon into a row. The
 * remove box is shown and wired only when an action listener is given; otherwise it is hidden. A
 * click on it passes the bound item to that listener, and only a true result swaps the toggle
 * icon. Binding and the click handler pick the toggle drawable the same way, from the item's
 * checked flag.
 */
package com.melvario.yomemory.common.favorite;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvario.yomemory.R;

import org.melvario.model.DrawableDescriptor;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.MediaBinder;
import org.melvario.ui.adapter.ItemAdapter;

public abstract class FavoriteItemHolder
        extends FavoriteViewHolder<FavoriteItem> {
    private final ImageView iconView;
    private final View removeBox;
    private final ImageView removeIcon;
    /**
     * Fixed at construction, so whether the remove box shows cannot change for the life of this
     * holder.
     */
    private final boolean hasRemoveAction;

    public FavoriteItemHolder(@NonNull ItemAdapter adapter, @NonNull ViewGroup parent, int layoutRes
            , @NonNull FavoriteViewHolder.ItemClickListener<FavoriteItem> itemClickListener
            , @Nullable final ActionListener<FavoriteItem> actionListener
            , @Nullable LongClickListener<FavoriteItem> longClickListener) {
        super(adapter, parent, layoutRes, itemClickListener, actionListener, longClickListener);
        iconView = (ImageView) findView(itemView, R.id.object_favorite_icon);
        removeBox = findView(itemView, R.id.object_favorite_remove_box);
        removeIcon = (ImageView) findView(itemView, R.id.object_favorite_remove);

        hasRemoveAction = actionListener != null;
        if (hasRemoveAction) {
            removeBox.setVisibility(View.VISIBLE);
            removeBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder may have no item bound yet, so a click then does nothing.
                    FavoriteItem currentItem = getCurrentItem();
                    if (currentItem == null) {
                        return;
                    }
                    // A false result leaves the toggle icon as it was.
                    if (!actionListener.onAction(currentItem)) {
                        return;
                    }
                    // The drawable is chosen from the item's checked state at click time, with the
                    // same rule that binding uses.
                    int resId = iconResFor(currentItem);
                    MediaBinder.fadeInImage(removeIcon, DrawableDescriptor.fromResource(resId));
                }
            });
        } else {
            removeBox.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean bindItemWithController(@NonNull FavoriteItem item
            , @NonNull LayoutInflater inflater
            , @NonNull ModelHost modelHost, @NonNull ModelView view) {
        ItemAdapter adapter = getOwner();
        // Without an owning adapter nothing is bound, and the method returns true instead of
        // false.
        if (adapter == null) {
            return true;
        }
        itemView.getContext();
        // Falls back to the empty-app drawable when the item's icon cannot be shown.
        MediaBinder.setImage(iconView, item.getIcon(), R.drawable.ic_app_empty_24dp);
        removeIcon.setImageResource(iconResFor(item));
        return false;
    }

    /**
     * A checked item shows the add-outline drawable; an unchecked one shows the remove-outline
     * drawable.
     */
    private int iconResFor(@NonNull FavoriteItem item) {
        return item.isChecked() ?
                R.drawable.ic_add_circle_outline_yellow_24dp :
                R.drawable.ic_remove_circle_outline_green_24dp;
    }
}
