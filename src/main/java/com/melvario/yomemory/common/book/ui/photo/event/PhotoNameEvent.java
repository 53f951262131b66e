/*
 * Photo event that also carries a name string for the photo, fixed at construction.
 */
package com.melvario.yomemory.common.book.ui.photo.event;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;

/**
 * Photo event carrying a name.
 */
public class PhotoNameEvent extends PhotoEvent {
    private final String name;

    public PhotoNameEvent(@NonNull final PhotoBookItem photo, @NonNull final String name) {
        super(photo);
        this.name = name;
    }
}
