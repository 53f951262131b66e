/*
 * Drives a toolbar favorite toggle for one target of type T identified by ID. refreshMenuItem
 * finds the menu item by id, attaches a single lazily created click listener, and sets either the
 * filled icon with the remove title or the outline icon with the add title, depending on
 * isFavorite(). A click flips the state through setFavorite. That method posts a sticky
 * FavoriteChange.Added or Removed on the default EventBus under eventTag, subject to canAdd or
 * canRemove, and then refreshes the item.
 */
package com.melvario.yomemory.common.favorite;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvario.yomemory.R;

import org.simple.eventbus.EventBus;

public abstract class FavoriteMenuController<ID, T> {

    /**
     * Tag the sticky events are posted under; subscribers receive them by subscribing to this tag.
     */
    private final String eventTag;
    private final int menuItemId;

    private MenuItem.OnMenuItemClickListener menuClickListener = null;

    protected FavoriteMenuController(@NonNull String eventTag, int menuItemId) {
        this.eventTag = eventTag;
        this.menuItemId = menuItemId;
    }

    public MenuItem.OnMenuItemClickListener getMenuItemClickListener() {
        // Created on first request and reused, so every refresh attaches the same listener
        // instance.
        if (null == menuClickListener)
            menuClickListener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Clicks on other menu items return false, leaving them for other handlers.
                    if (menuItemId != item.getItemId())
                        return false;
                    setFavorite(!isFavorite());
                    return true;
                }
            };
        return menuClickListener;
    }


    @Nullable
    public abstract Toolbar getToolbar();

    public abstract boolean isFavorite();

    public abstract boolean canAdd();

    public abstract boolean canRemove();

    public abstract T getTarget();

    public abstract ID getTargetId();

    public void refreshMenuItem() {
        final Toolbar pageMenu = getToolbar();
        if (null == pageMenu)
            return;
        final MenuItem item = pageMenu.getMenu().findItem(menuItemId);
        if (null == item)
            return;
        item.setOnMenuItemClickListener(getMenuItemClickListener());
        // Reads isFavorite() at call time. setFavorite calls this method right after posting, so
        // the icon shows whatever isFavorite() returns at that point.
        if (isFavorite()) {
            item.setIcon(R.drawable.ic_favorite_white_24dp);
            item.setTitle(R.string.menu_del_favorite);
        } else {
            item.setIcon(R.drawable.ic_favorite_outline_white_24dp);
            item.setTitle(R.string.menu_add_favorite);
        }
    }

    public void setFavorite(boolean favorite) {
        ID id = getTargetId();
        T data = getTarget();
        if (favorite) {
            // postSticky also keeps the event for subscribers that register later. When canAdd or
            // canRemove is false nothing is posted, but the menu item is still refreshed below.
            if (canAdd())
                EventBus.getDefault().postSticky(new FavoriteChange.Added<>(id, data), eventTag);
        } else {
            if (canRemove())
                EventBus.getDefault().postSticky(new FavoriteChange.Removed<>(id, data), eventTag);
        }
        refreshMenuItem();
    }


}
