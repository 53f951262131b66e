package org.melvario.util;

import android.support.annotation.NonNull;

/**
 * Top-level type of a MIME type: "image" in "image/png". UNCERTERN stands for any type ("*").
 */
public enum MediaType {
    TEXT("text"),
    IMAGE("image"),
    APPLICATION("application"),
    UNCERTERN("*");

    @NonNull
    private final String typeName;

    MediaType(@NonNull final String typeName) {
        this.typeName = typeName;
    }

    @NonNull
    public String getTypeName() {
        return typeName;
    }
}
