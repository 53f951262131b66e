package com.melvario.yomemory.common.book.ui.photo.event;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;

/**
 * Event indicates the photo has been clicked from UI.
 */
public class PhotoClickEvent extends PhotoEvent {
    /**
     * The album page handles this on the main thread by opening the photo editor.
     */
    public PhotoClickEvent(@NonNull final PhotoBookItem photo) {
        super(photo);
    }
}
