/*
 * Marker for an item that belongs to an EncryptedBook, keeping the book next to the item's type,
 * data, position and icon; its key suffix is built by UrlUtil from the book and the data's object
 * key.
 */
package com.melvario.yomemory.common.map.layer.marker;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.util.UrlUtil;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.MutableObject;
import org.melvario.model.ObjectKey;
import org.melvario.model.TypeDescriptor;
import org.melvario.location.Position3D;

/**
 * EncryptedBook Item Layer Marker
 *
 * @param <T> data type
 * @param <D> data type
 */
public class BookItemMarker<T extends TypeDescriptor, D extends MutableObject.MutableObjectHolder>
        extends MarkerLayerItem<T, D> {

    @NonNull
    private final EncryptedBook book;

    public BookItemMarker(@NonNull final EncryptedBook book, @NonNull final T type, @NonNull final D data,
                          @NonNull final Position3D position, @NonNull final DrawableDescriptor icon,
                          boolean selectable) {
        super(type, data, position, icon, selectable);
        this.book = book;
    }

    @NonNull
    public EncryptedBook getBook() {
        return this.book;
    }

    @Override
    public String toString() {
        // Shows only the book title rather than the whole book.
        return "BookItemMarker{" +
                "book=" + book.getTitle() +
                ", dataType=" + getType().getCode() +
                ", data=" + getData() +
                ", position=" + getPosition() +
                ", icon=" + getIcon() +
                "} ";
    }

    @NonNull
    @Override
    public String getKeySuffix() {
        // The cast requires the data to implement ObjectKey.HasObjectKey, which D does not
        // enforce; other data fails here with a ClassCastException.
        return UrlUtil.buildObjectUrl(book, (ObjectKey.HasObjectKey) getData());
    }
}
