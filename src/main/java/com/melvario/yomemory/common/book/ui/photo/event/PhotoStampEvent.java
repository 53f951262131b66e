/*
 * Photo event that also carries a long timestamp for the photo, fixed once the event is
 * constructed.
 */
package com.melvario.yomemory.common.book.ui.photo.event;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;

/**
 * Photo event carrying a timestamp.
 */
public class PhotoStampEvent extends PhotoEvent {
    private final long timestamp;

    public PhotoStampEvent(@NonNull final PhotoBookItem photo, final long timestamp) {
        super(photo);
        this.timestamp = timestamp;
    }
}
