/*
 * Photo event that also carries a path string for the photo, set at construction and read back
 * through getPath.
 */
package com.melvario.yomemory.common.book.ui.photo.event;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;

/**
 * Photo event carrying a path.
 */
public class PhotoPathEvent extends PhotoEvent {
    private final String path;

    public PhotoPathEvent(@NonNull final PhotoBookItem photo, @NonNull final String path) {
        super(photo);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
