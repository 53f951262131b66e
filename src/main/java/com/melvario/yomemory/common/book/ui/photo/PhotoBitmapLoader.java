/*
 * Supplies bitmaps for a photo model from a shared bitmap cache keyed by the photo's item file
 * path. Encrypted photos use a page-policy cache and all others a normal one. loadThumbnail only
 * looks up that cache, while loadPhoto fills it: it opens the book context, reads the object into
 * a growing buffer, decodes a down-sampled bitmap sized to the photo_size dimension and stores it
 * under the same key. An out-of-memory error during loading clears the chosen cache and yields
 * null.
 */
package com.melvario.yomemory.common.book.ui.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.exception.BookObjectException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.cache.GrowableBuffer;
import org.melvario.cache2.BitmapCache;
import org.melvario.util.BitmapUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class PhotoBitmapLoader {

    /**
     * Cache-only lookup that never decodes anything. It returns null when the item has no file
     * path or nothing has been cached for that path yet.
     */
    public Bitmap loadThumbnail(@NonNull PhotoModel model) {
        String filePath = BookFileUtil.getItemFilePath(model.getEncryptedBook(), model.getPhoto());
        if (ObjectUtils.isEmpty(filePath)) {
            return null;
        }
        return getCache(model).get(filePath);
    }

    public Bitmap loadPhoto(@NonNull PhotoModel model) {
        try {
            PhotoBookItem photo = model.getPhoto();
            BookAccessor accessor = BookFactory.openBookContext(photo.getBookId());
            // Photos that the opened book does not report as encrypted get the shared placeholder
            // bitmap and never touch the cache.
            if (!accessor.getBook().isEncrypted(model.getPhoto())) {
                return BitmapUtils.PLACEHOLDER_BITMAP;
            }
            String filePath = BookFileUtil.getItemFilePath(model.getEncryptedBook(), photo);
            if (ObjectUtils.isEmpty(filePath)) {
                return null;
            }
            // A cached bitmap is returned as is, so the object is read and decoded at most once
            // while it stays in the cache.
            Bitmap bitmap = getCache(model).get(filePath);
            if (bitmap != null) {
                return bitmap;
            }
            GrowableBuffer buffer = new GrowableBuffer();
            // A failed verification and an empty buffer both throw, so decoding never runs on
            // missing data.
            if (!accessor.verifyObject(photo, buffer)) {
                throw new BookObjectException(photo);
            }
            if (buffer.getSize() <= 0) {
                throw new BookObjectException(photo);
            }
            byte[] bytes = buffer.toByteArray();

            final BitmapFactory.Options options = new BitmapFactory.Options();
            int inSampleSize = 1;
            // This first pass fills only outWidth and outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int reqSize = YomApp.getApp().getResources().getDimensionPixelSize(R.dimen.photo_size);
            int realSize = Math.min(options.outHeight, options.outWidth);
            // When the smaller side is already no larger than reqSize, the image is decoded at
            // full size. Otherwise the sample size doubles while both halved sides stay at or
            // above reqSize. With reqSize 300 and a 4000x3000 image it goes 1, 2, 4, 8 and stops
            // because 4000/8/2=250 is below 300, decoding at about 500x375.
            if (reqSize >= realSize) {
                options.inJustDecodeBounds = false;
            } else {
                while (options.outWidth / inSampleSize / 2 >= reqSize &&
                        options.outHeight / inSampleSize / 2 >= reqSize) {
                    inSampleSize *= 2;
                }
                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;
            }

            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            getCache(model).put(filePath, bitmap);
            return bitmap;
        } catch (OutOfMemoryError e) {
            LogUtil.error("Photo", "load photo failed, OutOfMemoryError", e);
            getCache(model).clear();
            return null;
        }
    }

    /**
     * The choice rests only on whether the model's encrypted book reports the photo as encrypted.
     * Lookups, stores and the clear on error all go through here, so each step uses the same
     * cache.
     */
    private BitmapCache getCache(@NonNull PhotoModel model) {
        if (model.getEncryptedBook().isEncrypted(model.getPhoto())) {
            return BitmapCache.getCache(BitmapCache.CachePolicy.PAGE, ObjectType.PHOTO);
        } else {
            return BitmapCache.getCache(BitmapCache.CachePolicy.NORMAL, ObjectType.PHOTO);
        }
    }
}
