/*
 * Book marker for a photo: the type is always ObjectType.PHOTO, the position is the photo's source
 * and the icon is the photo's thumbnail from ThumbnailUtil.
 */
package com.melvario.yomemory.common.map.layer.marker;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.util.ThumbnailUtil;

/**
 * Photo Marker
 */
public class PhotoMarkerItem extends BookItemMarker<ObjectType, PhotoBookItem> {

    public PhotoMarkerItem(@NonNull final EncryptedBook book, @NonNull final PhotoBookItem photo, boolean selectable) {
        super(book, ObjectType.PHOTO, photo,
                photo.getSource(),
                ThumbnailUtil.getPhotoIconFile(photo),
                selectable
        );
    }

    @Override
    protected Object clone() {
        return copy();
    }

    protected PhotoMarkerItem copy() {
        try {
            return (PhotoMarkerItem) super.clone();
        } catch (Exception e) {
            // The fallback rebuilds from the photo, so position and icon are derived again rather
            // than copied.
            return new PhotoMarkerItem(getBook(), getData(), isSelectable());
        }
    }
}
