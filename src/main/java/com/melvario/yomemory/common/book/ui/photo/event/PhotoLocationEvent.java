/*
 * Photo event that also carries a ProviderLocation for the photo, fixed once the event is
 * constructed.
 */
package com.melvario.yomemory.common.book.ui.photo.event;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;

import org.melvario.location.ProviderLocation;

/**
 * Photo event carrying a location.
 */
public class PhotoLocationEvent extends PhotoEvent {
    private final ProviderLocation location;

    public PhotoLocationEvent(@NonNull final PhotoBookItem photo,
            @NonNull final ProviderLocation location) {
        super(photo);
        this.location = location;
    }
}
