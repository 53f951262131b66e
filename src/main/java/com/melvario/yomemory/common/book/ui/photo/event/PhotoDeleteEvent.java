package com.melvario.yomemory.common.book.ui.photo.event;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;

/**
 * Event indicates the photo is trying to be deleted.
 */
public class PhotoDeleteEvent extends PhotoEvent {
    /**
     * Only a request: the album page asks the user before deleting anything.
     */
    public PhotoDeleteEvent(@NonNull final PhotoBookItem photo) {
        super(photo);
    }
}
