/*
 * Data for icon flipper cells: a list of icons plus an optional background icon, with String ids
 * supplied through the static factory. Equality is inherited, so only the id counts.
 */
package com.melvario.yomemory.common.book.ui.jump;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;

public class MultiIconData<ID> extends JumpItemData<ID> {
    @NonNull
    private final List<DrawableDescriptor> icons;

    private MultiIconData(@NonNull ID id, Message2 title, @Nullable DrawableDescriptor icon,
            @NonNull List<DrawableDescriptor> icons) {
        super(id, title, icon);
        // unmodifiableList returns a read-only view of the caller's list. Holders cannot change
        // it, but later changes the caller makes to its own list still show through.
        this.icons = Collections.unmodifiableList(icons);
    }

    public static MultiIconData<String> create(String id, @NonNull Message2 title,
            @Nullable DrawableDescriptor icon, @NonNull List<DrawableDescriptor> icons) {
        return new MultiIconData<>(id, title, icon, icons);
    }

    @NonNull
    public List<DrawableDescriptor> getIcons() {
        return icons;
    }
}
