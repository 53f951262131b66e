/*
 * Pairs a display name, kept by the OwnerHolder base, with a Position3D. The position has no
 * getter, so only the name can be reached, through the base class.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.ui.holder.OwnerHolder;

import org.melvario.location.Position3D;

/**
 * light version of {@link LocationItem}
 *
 */
public class LocationItemLite extends OwnerHolder<String> {

    private final Position3D position;

    public LocationItemLite(@NonNull String name, @NonNull Position3D position) {
        super(name);
        this.position = position;
    }
}
