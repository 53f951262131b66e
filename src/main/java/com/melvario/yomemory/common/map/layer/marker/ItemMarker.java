/*
 * Book marker for a DynamicObject whose type is the entity class taken from the object itself.
 * NULL is a shared placeholder built from the NULL value of each part and is not selectable.
 */
package com.melvario.yomemory.common.map.layer.marker;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.EncryptedBook;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.location.Position3D;

/**
 * Dynamic Object Item Marker
 */
public class ItemMarker extends BookItemMarker<YoClass, DynamicObject> {

    public static final ItemMarker NULL = new ItemMarker();

    private ItemMarker() {
        super(EncryptedBook.NULL, YoClass.NULL, DynamicObject.NULL,
                Position3D.NULL,
                DrawableDescriptor.EMPTY, false
        );
    }

    public ItemMarker(@NonNull final EncryptedBook book,
                      @NonNull final DynamicObject dy,
                      @NonNull final Position3D position,
                      @NonNull final DrawableDescriptor icon,
                      boolean selectable) {
        // The type comes from dy.getObject().getEntity(), so callers pass only the object and
        // never a separate type.
        super(book, dy.getObject().getEntity(), dy,
                position, icon, selectable
        );
    }

    @Override
    protected Object clone() {
        return copy();
    }

    protected ItemMarker copy() {
        try {
            // super.clone is tried first; if it throws, a new marker is built from the same book,
            // data, position, icon and selectable flag.
            return (ItemMarker) super.clone();
        } catch (Exception e) {
            return new ItemMarker(getBook(), getData(), getPosition(), getIcon(), isSelectable());
        }
    }
}
