/*
 * UI options for the favorites list: display style, sort order, edit mode and a filter flag.
 * applyOptions reads style and sort from a string map, falling back to LIST and TIME_DESC, and
 * sets editMode and filter to false every time. isSupported writes all four values back into the
 * same map and always returns true.
 */
package com.melvario.yomemory.common.favorite;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.UiOption;
import com.melvario.yomemory.common.ui.ListStyle;

import java.util.Map;

public class FavoriteOptions extends UiOption {

    private boolean filter;
    private boolean editMode = false;

    @NonNull
    private ListStyle style = ListStyle.LIST;

    @NonNull
    private FavoriteList.SortOrder sort = FavoriteList.SortOrder.TIME_DESC;

    @Override
    public void applyOptions(@NonNull final Map<String, String> options) {
        // The "edit" and "filter" entries written by isSupported are not read back here, so each
        // applied state starts outside edit mode with the filter off.
        editMode = false;
        style = ListStyle.fromName(options.get("style"), ListStyle.LIST);
        sort = FavoriteList.SortOrder.fromName(options.get("sort"), FavoriteList.SortOrder.TIME_DESC);
        filter = false;
    }

    @Override
    public boolean isSupported(@NonNull final Map<String, String> options) {
        // Enum names are stored so that the fromName methods can parse them back. Booleans are
        // encoded as "1" or "0".
        options.put("sort", getSort().name());
        options.put("style", getStyle().name());
        options.put("edit", isEditMode() ? "1" : "0");
        options.put("filter", filter ? "1" : "0");
        return true;
    }

    @NonNull
    public ListStyle getStyle() {
        return style;
    }

    public void setStyle(@NonNull final ListStyle style) {
        this.style = style;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @NonNull
    public FavoriteList.SortOrder getSort() {
        return sort;
    }

    public void setSort(@NonNull final FavoriteList.SortOrder sort) {
        this.sort = sort;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
