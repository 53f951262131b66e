/*
 * Photo event that also carries a long time for the photo, fixed at construction and read back
 * through getTime.
 */
package com.melvario.yomemory.common.book.ui.photo.event;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;

/**
 * Photo event carrying a time.
 */
public class PhotoTimeEvent extends PhotoEvent {
    private final long time;

    public PhotoTimeEvent(@NonNull final PhotoBookItem photo, final long time) {
        super(photo);
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
