/*
 * Ground kinds of a base map, each carrying a localized title built once from a string resource;
 * as a TypeDescriptor its code is the constant's name, so it round-trips through valueOf, and
 * every constant reports the same class "MapType".
 */
package com.melvario.yomemory.common.map.layer.base;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;

import org.melvario.model.Message2;
import org.melvario.model.TypeDescriptor;

/**
 * Ground type of a base map.
 */
public enum MapGroundType implements TypeDescriptor {

    NONE(R.string.map_ground_null),
    NORMAL(R.string.map_ground_normal),
    SATELLITE(R.string.map_ground_satellite),
    TERRAIN(R.string.map_ground_terrain),
    HYBRID(R.string.map_ground_null);

    private final Message2 title;

    MapGroundType(final int titleRes) {
        this.title = Message2.ofResId(titleRes);
    }

    @NonNull
    @Override
    public String getCode() {
        return name();
    }

    @NonNull
    @Override
    public Message2 getNameDesc() {
        return this.title;
    }

    @NonNull
    @Override
    public String getClazz() {
        return "MapType";
    }
}
