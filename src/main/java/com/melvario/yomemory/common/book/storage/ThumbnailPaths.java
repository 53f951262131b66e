/*
 * Builds thumbnail and icon image paths inside a book's folders. Both use the layout
 * "<dir>/<sizePx>/<entityCode>/<id>_<suffix>". Thumbnails use the item's own file type under the
 * THUMBNAIL folder, and icons always use PNG under the ICON folder.
 */
package com.melvario.yomemory.common.book.storage;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookFileItem;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.exception.BookStateException;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;

import java.util.Locale;

import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.ObjectKey;

public class ThumbnailPaths extends BookPaths {

    private static String buildThumbnailPath(@NonNull Book book, @NonNull BookFileItem holder, int sizePx) {
        // For size 128 and object id 5 this gives "<thumbnailDir>/128/<entityCode>/5_<suffix>".
        return String.format(Locale.US, "%1$s/%2$d/%3$s/%4$d_%5$s",
                getBookFilePath(book, BookDirType.THUMBNAIL),
                sizePx,
                holder.getObject().getEntity().getCode(),
                holder.getObject().getId(),
                holder.getFileType().getSuffix()
        );
    }

    @NonNull
    public static String getThumbnailPath(@NonNull BookFileItem fileHolder, int sizePx) {
        // The book is found from the item's link before the image-type check.
        return getImageThumbnailPath(BookFileUtil.getBookFromLink(fileHolder), fileHolder, sizePx);
    }

    @NonNull
    public static String getImageThumbnailPath(@NonNull Book book, @NonNull BookFileItem holder, int sizePx) {
        // isInstance also accepts subclasses. FileBookItem must be JPEG or PNG, PhotoBookItem is
        // accepted with any file type, and any other item throws.
        if (FileBookItem.class.isInstance(holder)) {
            if ((BookFileType.JPEG == holder.getFileType() || BookFileType.PNG == holder.getFileType())) {
                return buildThumbnailPath(book, holder, sizePx);
            }
            throw new IllegalArgumentException("not a image file: " + holder.getSourceFile());
        } else if (PhotoBookItem.class.isInstance(holder)) {
            return buildThumbnailPath(book, holder, sizePx);
        } else {
            throw new IllegalArgumentException("not a image file: " + holder.getSourceFile());
        }
    }

    @NonNull
    public static String getIconPath(@NonNull Book book, @NonNull MutableObjectHolder objectHolder, int sizePx) {
        // The version and zero-id checks come first. The zero-id check reads the holder's key,
        // while the file name uses the object's id.
        if (book.getFormatVersion() > 4) throw new UnsupportedBookFormatException(book);
        if (ObjectKey.ZERO_ID.longValue() == objectHolder.getKey().getId())
            throw new BookStateException();
        return String.format(Locale.US, "%1$s/%2$d/%3$s/%4$d_%5$s",
                BookPaths.getBookFilePath(book, BookDirType.ICON),
                sizePx,
                objectHolder.getObject().getEntity().getCode(),
                objectHolder.getObject().getId(),
                BookFileType.PNG.getSuffix()
        );
    }

}
