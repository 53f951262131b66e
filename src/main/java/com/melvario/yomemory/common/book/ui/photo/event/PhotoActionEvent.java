/*
 * Wraps a PhotoBookItem as an action event, with three subclasses that differ only in type and one
 * that also carries a DynamicObject label. The base constructor is package-private, so code
 * outside this package creates these events only through the public nested subclasses.
 */
package com.melvario.yomemory.common.book.ui.photo.event;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.event.ModelHolder;

import org.melvario.model.DynamicObject;

/**
 * Action events on a photo.
 */
public class PhotoActionEvent extends ModelHolder<PhotoBookItem> {

    PhotoActionEvent(@NonNull final PhotoBookItem photoItem) {
        super(photoItem);
    }

    /**
     * Simple, Basic and Plain add no fields, so only their class tells them apart.
     */
    public static class Simple extends PhotoActionEvent {
        public Simple(@NonNull final PhotoBookItem photoItem) {
            super(photoItem);
        }
    }

    /**
     * Action carrying a label.
     */
    public static class Labelled extends PhotoActionEvent {
        /**
         * Label given at construction and never replaced afterwards.
         */
        @NonNull
        private final DynamicObject label;

        public Labelled(@NonNull final PhotoBookItem photoItem,
                @NonNull final DynamicObject label) {
            super(photoItem);
            this.label = label;
        }

        @NonNull
        public DynamicObject getLabel() {
            return label;
        }
    }

    public static class Basic extends PhotoActionEvent {
        public Basic(@NonNull final PhotoBookItem photoItem) {
            super(photoItem);
        }
    }

    public static class Plain extends PhotoActionEvent {
        public Plain(@NonNull final PhotoBookItem photoItem) {
            super(photoItem);
        }
    }
}
