/*
 * Base model for a book page that holds one TaggedData entity for a tagged object of type T. One
 * constructor builds the model from a Uri; the other takes a load flag, a page id and the entity.
 * Replacing the entity through the setter also marks the model as changed.
 */
package com.melvario.yomemory.common.book.ui;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.TaggedData;

import org.melvario.model.MutableObject;
import org.melvario.mvc.Model;

/**
 * page with tagged object.
 *
 * @param <T> tagged object type
 */
public abstract class TaggedObjectPage<T extends MutableObject.MutableObjectHolder> extends
        BookDependentPageModel {
    @NonNull
    private TaggedData<T> objectTagEntity;

    public TaggedObjectPage(@Nullable Uri uri) {
        super(uri);
        if (Model.LoadState.NEED_LOAD != getStatus()) {
            return;
        }
    }

    protected TaggedObjectPage(boolean isFromLoad,
                               long pageId,
                               @NonNull TaggedData<T> objectTagEntity) {
        super(isFromLoad, pageId);
        this.objectTagEntity = objectTagEntity;
    }

    @NonNull
    public TaggedData<T> getObjectTagEntity() {
        return objectTagEntity;
    }

    /**
     * Replaces the entity and calls markChanged(-1) so the model records the change.
     */
    public void setObjectTagEntity(@NonNull TaggedData<T> objectTagEntity) {
        this.objectTagEntity = objectTagEntity;
        markChanged(-1);
    }
}
