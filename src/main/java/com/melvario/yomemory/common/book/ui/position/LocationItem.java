/*
 * Pairs a display name, which the OwnerHolder base keeps, with a Position3D. Both are marked
 * non-null, and the position can be read back through getPosition.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.ui.holder.OwnerHolder;

import org.melvario.location.Position3D;

public class LocationItem extends OwnerHolder<String> {

    private final Position3D position;

    public LocationItem(@NonNull String name, @NonNull Position3D position) {
        super(name);
        this.position = position;
    }

    public Position3D getPosition() {
        return position;
    }
}
