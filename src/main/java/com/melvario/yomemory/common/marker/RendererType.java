/*
 * Names the three marker kinds, each with a string key and a display message built from a string
 * resource.
 */
package com.melvario.yomemory.common.marker;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;

import org.melvario.model.Message2;
import org.melvario.util.ObjectUtils;

public enum RendererType {
    ICON("icon", R.string.renderer_type_icon),
    MARKER("marker", R.string.renderer_type_marker),

    INNER("inner", R.string.renderer_type_inner);
    /**
     * The key is what fromKey matches against.
     */
    private final String key;
    private final Message2 name;

    RendererType(@NonNull final String key, int name) {
        this.key = key;
        this.name = Message2.ofResId(name);
    }

    /**
     * Returns the first kind whose key matches code under equalsLoosely, or defaultType, which may
     * be null, when none does.
     */
    @Nullable
    public static RendererType fromKey(@NonNull final String code,
            @Nullable final RendererType defaultType) {
        for (final RendererType val : values()) {
            if (ObjectUtils.equalsLoosely(val.key, code)) {
                return val;
            }
        }
        return defaultType;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    public Message2 getName() {
        return name;
    }
}
