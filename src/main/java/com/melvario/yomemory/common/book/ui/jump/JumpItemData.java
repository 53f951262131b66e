/*
 * Immutable base for jump cell data: an id, a title and an optional background icon. Equality and
 * hashCode use only the id and the exact runtime class, so two items with the same id but
 * different titles are equal.
 */
package com.melvario.yomemory.common.book.ui.jump;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;

public abstract class JumpItemData<ID> {
    private final ID id;
    private final Message2 title;
    @Nullable
    private final DrawableDescriptor icon;

    /**
     * The id must not be null, because equals and hashCode dereference it.
     */
    protected JumpItemData(@NonNull ID id, Message2 title,
            @Nullable DrawableDescriptor icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public ID getId() {
        return this.id;
    }

    public Message2 getTitle() {
        return this.title;
    }

    @Nullable
    public DrawableDescriptor getIcon() {
        return this.icon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes keeps items of different subclasses unequal even when their ids
        // match.
        if (o == null || getClass() != o.getClass()) return false;

        JumpItemData<?> that = (JumpItemData<?>) o;

        return id.equals(that.id);

    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
