/*
 * Lists the map button layouts, each pairing a title string resource, wrapped once as a Message2,
 * with a layout resource. getCode returns the constant's name, so renaming a constant changes its
 * code, and getClazz returns a fixed type name.
 */
package com.melvario.yomemory.common.map.position;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;

import org.melvario.model.Message2;
import org.melvario.model.TypeDescriptor;

public enum MapButtonLayout implements TypeDescriptor {

    DEFAULT(R.string.map_button_layout_default, R.layout.map_button_layout_default),

    BOTTOM(R.string.map_button_layout_bottom, R.layout.map_button_layout_bottom),
    RIGHT(R.string.map_button_layout_right, R.layout.map_button_layout_right);

    private final Message2 title;
    private final int layout;

    MapButtonLayout(int title, int layout) {
        this.title = Message2.ofResId(title);
        this.layout = layout;
    }

    @NonNull
    @Override
    public String getCode() {
        return name();
    }

    @NonNull
    @Override
    public Message2 getNameDesc() {
        return title;
    }

    public int getLayout() {
        return layout;
    }

    @NonNull
    @Override
    public String getClazz() {
        return "MapButtonLayout";
    }
}
