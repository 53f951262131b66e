/*
 * Base for a displayable favorite. It holds a key, a payload, a timestamp, a title, and an
 * optional subtitle and icon, all final. Identity rests on the key alone: equals compares only the
 * key and the exact runtime class, and hashCode hashes only the key. So two entries with the same
 * key but different titles count as the same entry, and list removal by equals finds an item by
 * its key.
 */
package com.melvario.yomemory.common.favorite;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.util.ObjectUtils;

public abstract class FavoriteEntry<K, D> {

    @NonNull
    private final K key;
    @NonNull
    private final D data;
    private final long time;
    @Nullable
    private final DrawableDescriptor icon;
    @NonNull
    private final Message2 title;
    @Nullable
    private final Message2 subtitle;

    protected FavoriteEntry(@NonNull final K key, @NonNull final D data, final long time, @NonNull final Message2 title, @Nullable final Message2 subtitle, @Nullable final DrawableDescriptor icon) {
        this.key = key;
        this.data = data;
        this.time = time;
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
    }

    @NonNull
    public K getKey() {
        return key;
    }

    @NonNull
    public D getData() {
        return data;
    }

    public long getTime() {
        return time;
    }

    @NonNull
    public Message2 getTitle() {
        return title;
    }

    @Nullable
    public DrawableDescriptor getIcon() {
        return icon;
    }

    @Nullable
    public Message2 getSubtitle() {
        return subtitle;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        // getClass() is used rather than instanceof, so an entry never equals an instance of a
        // different subclass even when the keys match.
        if (o == null || getClass() != o.getClass())
            return false;
        //noinspection rawtypes
        FavoriteEntry that = (FavoriteEntry) o;
        return ObjectUtils.equalsSafe(key, that.key);
    }

    @Override
    public int hashCode() {
        // Hashes only the key, to stay consistent with equals. The key is declared non-null, so it
        // is called without a null check.
        return key.hashCode();
    }
}
