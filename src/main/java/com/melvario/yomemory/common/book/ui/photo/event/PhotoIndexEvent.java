/*
 * Photo event that also carries a long index, fixed at construction and read back through
 * getIndex.
 */
package com.melvario.yomemory.common.book.ui.photo.event;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;

/**
 * Photo event carrying an index.
 */
public class PhotoIndexEvent extends PhotoEvent {
    private final long index;

    public PhotoIndexEvent(@NonNull final PhotoBookItem photo, final long index) {
        super(photo);
        this.index = index;
    }

    public long getIndex() {
        return index;
    }
}
