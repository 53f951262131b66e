package com.melvario.yomemory.common.book.ui.photo.event;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;

/**
 * Event indicates the photo is trying to be restored as a document item.
 */
public class PhotoRestoreEvent extends PhotoEvent {
    /**
     * The album page confirms, then links the photo to the page document for its time.
     */
    public PhotoRestoreEvent(@NonNull final PhotoBookItem photo) {
        super(photo);
    }
}
