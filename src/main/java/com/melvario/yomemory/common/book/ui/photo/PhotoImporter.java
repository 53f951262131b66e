/*
 * Imports an image file into a book as a photo item, reusing the stored item when the file's
 * absolute path is already recorded. It reads EXIF location data when it can and takes width and
 * height from the image bounds. Then, inside one book transaction, it inserts the item and, when a
 * capture time exists, relates it to the document of the first page covering that time. Any failed
 * step returns null.
 */
package com.melvario.yomemory.common.book.ui.photo;

import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.melvario.cache.ExifAccessor;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.geom.BitmapLoader;
import org.melvario.location.ProviderLocation;
import org.melvario.model.MutableObject;

public class PhotoImporter {

    /**
     * Files are matched by absolute path, so importing the same file twice returns the stored item
     * without rereading EXIF or bounds.
     */
    public static PhotoBookItem importFile(@NonNull BookAccessor context, @NonNull File file) {
        BookContext configuration = context.getBookConfig();
        PhotoTableManager photoTableManager = configuration.getTable(PhotoTableManager.class);
        PhotoBookItem photo = photoTableManager.findByKey(file.getAbsolutePath());
        if (photo != null) {
            return photo;
        }
        ExifAccessor exif = null;
        try {
            exif = ExifAccessor.open(file.getAbsolutePath());
        } catch (IOException ignore) {
            // 读取失败时按没有 EXIF 信息处理
        }
        photo = new PhotoBookItem(context.getBook().getSequence());
        photo.setSourceFile(file.getAbsolutePath());
        ProviderLocation location;
        // Without EXIF the item gets no location, but the local NULL location is still read by the
        // capture-time check below.
        if (exif == null) {
            location = ProviderLocation.NULL;
        } else {
            location = ProviderLocation.fromFile(file, exif);
            photo.setLocation(location);
        }
        BitmapLoader.FileBitmapLoader fileBitmapLoader = new BitmapLoader.FileBitmapLoader();
        BitmapFactory.Options bounds = fileBitmapLoader.readBounds(file.getAbsolutePath());
        // Bounds are read without building a bitmap. An unreadable file or a zero or negative side
        // rejects the import before any database work.
        if (bounds == null || bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        photo.setWidth(bounds.outWidth);
        photo.setHeight(bounds.outHeight);
        // Each early return inside the try skips markTransactionSuccessful, yet the finally block
        // still ends the transaction. A failed insert or relation therefore ends it without
        // marking it successful.
        configuration.startTransaction();
        try {
            if (configuration.getTable(PhotoTableManager.class).insert(photo) <= 0) {
                return null;
            }
            // 关联到拍摄时间所在的页面
            if (location.getTime() > 0) {
                List<BookPage> pages = configuration.getPageBook().queryPagesInRange(
                        context, location.getTime(), location.getTime());
                // When no page covers the time, the photo stays inserted without a relation and
                // the import still succeeds.
                if (!pages.isEmpty()) {
                    BookPage page = pages.get(0);
                    // The document is looked up first through the page as a mutable object holder
                    // and then by the page itself. If both give nothing, the import fails.
                    DocumentBook document = context.getPageStore().findPageFor((MutableObject.MutableObjectHolder) page);
                    if (document == null) {
                        document = context.getPageStore().findPageByPage(page);
                        if (document == null) {
                            return null;
                        }
                    }
                    ObjectRelationTableManager manager = configuration.getTable(ObjectRelationTableManager.class);
                    if (!manager.addRelation(document.getKey(), photo.getKey(), null)) {
                        return null;
                    }
                }
            }
            configuration.markTransactionSuccessful();
        } finally {
            configuration.endTransaction();
        }
        return photo;
    }
}
