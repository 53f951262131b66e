/*
 * View model holding the photo being shown and its tag data, which the photo views read on each
 * bind. Nothing sets the fields at construction, so both setters must run before a view binds. The
 * getters hand back the references exactly as stored.
 */
package com.melvario.yomemory.common.book.ui.photo.tangram;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;

import org.melvario.mvc.ViewModel;

public class PhotoTagData extends ViewModel {

    @NonNull
    private PhotoBookItem photo;
    @NonNull
    private TaggedData<PhotoBookItem> objectTagEntity;

    @NonNull
    public PhotoBookItem getPhoto() {
        return photo;
    }

    public void setPhoto(@NonNull PhotoBookItem photo) {
        this.photo = photo;
    }

    @NonNull
    public TaggedData<PhotoBookItem> getObjectTagEntity() {
        return objectTagEntity;
    }

    public void setObjectTagEntity(@NonNull TaggedData<PhotoBookItem> objectTagEntity) {
        this.objectTagEntity = objectTagEntity;
    }

}
