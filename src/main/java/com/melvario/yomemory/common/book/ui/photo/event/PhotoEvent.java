/*
 * Base event holding the PhotoBookItem it concerns; handlers read it back with getOwner, as
 * PhotoAlbumEditorPage does.
 */
package com.melvario.yomemory.common.book.ui.photo.event;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.ui.holder.OwnerHolder;

/**
 * Base event for PhotoBookItem.
 */
public class PhotoEvent extends OwnerHolder<PhotoBookItem> {
    public PhotoEvent(@NonNull final PhotoBookItem photo) {
        super(photo);
    }
}
