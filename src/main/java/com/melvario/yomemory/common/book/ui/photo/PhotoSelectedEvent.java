package com.melvario.yomemory.common.book.ui.photo;

/**
 * Posted when a photo file has been picked.
 */
public class PhotoSelectedEvent {
    /**
     * May be null; PhotoPickPage ignores events with a null path.
     */
    public final String path;

    public PhotoSelectedEvent(String path) {
        this.path = path;
    }
}
