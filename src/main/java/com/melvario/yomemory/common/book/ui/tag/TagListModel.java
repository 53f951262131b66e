/*
 * Holds the state that a tag list view renders: the pick mode, the list or icon display style, the
 * tagged entity and an optional title.
 */
package com.melvario.yomemory.common.book.ui.tag;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.ui.pick.PickMode;

import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.mvc.ViewModel;

public class TagListModel<T extends MutableObjectHolder> extends ViewModel {

    /**
     * Change tags passed to markChanged, which let observers tell a pick-mode change (1) from an
     * entity change (2).
     */
    public static final int EDIT_MODE_CHANGED_TAG = 1;
    public static final int TAG_ENTITY_CHANGED_TAG = 2;
    @NonNull
    private PickMode pickMode = PickMode.VIEW;
    @NonNull
    private DisplayStyle displayStyle = DisplayStyle.LIST;
    private TaggedData<T> objectTagEntity;
    @Nullable
    private String title;

    @NonNull
    public PickMode getPickMode() {
        return pickMode;
    }

    public void setPickMode(@NonNull final PickMode pickMode) {
        this.pickMode = pickMode;
        markChanged(EDIT_MODE_CHANGED_TAG);
    }

    @Nullable
    public TaggedData<T> getEntity() {
        return objectTagEntity;
    }

    public void setEntity(@NonNull final TaggedData<T> objectTagEntity) {
        this.objectTagEntity = objectTagEntity;
        markChanged(TAG_ENTITY_CHANGED_TAG);
    }

    @NonNull
    public DisplayStyle getDisplayStyle() {
        return displayStyle;
    }

    /**
     * Unlike the pick-mode and entity setters, this setter and setTitle mark no change, so the new
     * value appears only on the next model event.
     */
    public void setDisplayStyle(@NonNull final DisplayStyle displayStyle) {
        this.displayStyle = displayStyle;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public void setTitle(@Nullable final String title) {
        this.title = title;
    }

    public enum DisplayStyle {
        LIST, ICON
    }
}
