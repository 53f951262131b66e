/*
 * Data for single-icon cells with Integer ids. icon2 is the foreground image that JumpIconHolder
 * shows. icon is the background image, passed to JumpItemData.
 */
package com.melvario.yomemory.common.book.ui.jump;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;

public class SingleIconData<ID> extends JumpItemData<ID> {
    @Nullable
    private final DrawableDescriptor icon2;

    private SingleIconData(ID id, Message2 title,
            @Nullable DrawableDescriptor icon2, @Nullable DrawableDescriptor icon) {
        super(id, title, icon);
        this.icon2 = icon2;
    }

    /**
     * Leaves the foreground icon null, so JumpIconHolder hides its icon view for items made this
     * way.
     */
    public static SingleIconData<Integer> create(int id, @NonNull Message2 title,
            @Nullable DrawableDescriptor icon) {
        return create(id, title, null, icon);
    }

    public static SingleIconData<Integer> create(int id, @NonNull Message2 title,
            @Nullable DrawableDescriptor icon2, @Nullable DrawableDescriptor icon) {
        return new SingleIconData<>(id, title, icon2, icon);
    }

    @Nullable
    public DrawableDescriptor getForegroundIcon() {
        return icon2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality takes the base check on class and id, then also requires equal foreground
        // icons, with two nulls counting as equal.
        if (!super.equals(o)) return false;

        SingleIconData<?> that = (SingleIconData<?>) o;

        return icon2 != null ? icon2.equals(that.icon2) : that.icon2 == null;
    }

    @Override
    public int hashCode() {
        // Example: id 5 with no foreground icon hashes to 31 * 5 + 0 = 155.
        return 31 * super.hashCode() + (icon2 != null ? icon2.hashCode() : 0);
    }
}
