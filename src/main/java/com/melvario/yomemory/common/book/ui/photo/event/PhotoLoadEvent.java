/*
 * Photo event that adds no data of its own; only its type marks it.
 */
package com.melvario.yomemory.common.book.ui.photo.event;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;

public class PhotoLoadEvent extends PhotoEvent {
    public PhotoLoadEvent(@NonNull final PhotoBookItem photo) {
        super(photo);
    }
}
