/*
 * One tag entry with an optional title, type, paint settings and nested sub-types, which are
 * themselves TagItem values and can nest to any depth.
 */
package com.melvario.yomemory.common.book.style;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class TagItem implements Serializable {
    @Nullable
    String title = null;

    @Nullable
    String type;

    @SerializedName("sub_types")
    @Nullable
    TagItem[] subTypes;

    @Nullable
    PaintConfig paint;

    public TagItem() {
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getType() {
        return type;
    }

    @Nullable
    public List<TagItem> getSubTypes() {
        // Returns a fixed-size list view backed by the array, or null when no sub-types are set.
        return subTypes == null ? null : Arrays.<TagItem>asList(subTypes);
    }

    @Nullable
    public PaintConfig getPaint() {
        return paint;
    }
}
