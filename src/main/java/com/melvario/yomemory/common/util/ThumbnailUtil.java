package com.melvario.yomemory.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileItem;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.gps.FileTableManager;
import com.melvario.yomemory.common.book.storage.BookDirType;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.ThumbnailPaths;

import org.melvario.cache.FileUtils;
import org.melvario.cache2.BitmapCache;
import org.melvario.geom.BitmapLoader;
import org.melvario.model.DrawableDescriptor;
import org.melvario.util.BitmapUtils;
import org.melvario.util.MediaType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Inherits centerCrop and PLACEHOLDER_BITMAP from BitmapUtils, which the thumbnail writers below
 * use.
 */
public class ThumbnailUtil extends BitmapUtils {
    /**
     * These resource ids are public and non-final, so other code can reassign them; getItemIcon
     * reads brokenImageIcon at call time.
     */
    public static int loadingIcon = R.drawable.loading_conch_64dp;
    public static int brokenImageIcon = R.drawable.ic_broken_image_black_48dp;
    public static int missingAppIcon = R.drawable.app_missing;
    public static int blockedAppIcon = R.drawable.app_block;

    /**
     * Pixel sizes truncated to int by getDimensionPixelOffset. They need YomApp.getApp() to be
     * available when this class first loads.
     */
    public static final int fileIconSize;
    public static final int thumbnailSize;

    static {
        final Resources r = YomApp.getApp().getResources();
        fileIconSize = r.getDimensionPixelOffset(R.dimen.file_icon_size);
        thumbnailSize = r.getDimensionPixelOffset(R.dimen.thumbnail_size);
    }

    @NonNull
    public static Bitmap copyBitmap(@NonNull Bitmap photo) {
        // Same width and height, so the result is a full ARGB_8888 copy of the source.
        return scaleBitmap(photo, photo.getWidth(), photo.getHeight());
    }

    @NonNull
    public static Bitmap scaleBitmap(@NonNull Bitmap photo, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        canvas.drawBitmap(photo, 0, 0, paint);
        return bitmap;
    }

    public static Bitmap loadBitmap(@NonNull Context context, @NonNull BookAccessor bookAccessor, @NonNull String url, int size, boolean crop) {
        if (url.startsWith("yomemory://")) {
            final BookItemDescriptor description = BookItemDescriptor.BookItemDescriptorFactory.parseDescriptorUrl(url);
            // An unparsable descriptor URL gives null instead of falling through to BitmapLoader.
            return description == null ? null : loadBitmapFromDescriptor(context, bookAccessor, description, size, crop);

        } else {
            // any other url
            return BitmapLoader.loadAny(context, url, size, crop);
        }
    }

    /**
     * Only FILE descriptors are handled: the id is looked up in the book's file table and the
     * item's real path is loaded. A missing row or any other type gives null.
     */
    private static Bitmap loadBitmapFromDescriptor(@NonNull Context context, @NonNull BookAccessor bookAccessor, @NonNull BookItemDescriptor description, int size, boolean crop) {
        if (ObjectType.FILE.getCode().equals(description.getType())) {
            final long id = description.getId();
            FileBookItem item = bookAccessor.getBookConfig().getTable(FileTableManager.class).findById(id);
            if (item == null) {
                return null;
            }
            final String realUrl = BookFileUtil.getItemFilePath(bookAccessor.getBook(), item);
            // load real file
            return BitmapLoader.loadAny(context, realUrl, size, crop);

        } else {
            return null;
        }
    }

    /**
     * Returns false instead of throwing, for any Throwable, including an OutOfMemoryError during
     * compress. The quality value 100 has no effect on lossless PNG output. The PNG is written
     * beside the output (one file per thread) and renamed into place, so a reader of the output
     * never sees it half-written.
     */
    public static boolean saveBitmapAsPng(@NonNull String outputFile, @NonNull Bitmap bitmap) {
        BufferedOutputStream os = null;
        // The thread id in the temporary name keeps concurrent saves to one output from sharing a
        // file, e.g. "a.png" on thread 12 uses "a.png.12.part".
        final File partFile = new File(outputFile + "." + Thread.currentThread().getId() + ".part");
        try {
            FileUtils.ensureFile(partFile.getPath(), true);

            os = new BufferedOutputStream(new FileOutputStream(partFile, false));

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);

            os.flush();
            // The result is that of renameTo, so a failed rename reports false even though the PNG
            // was written.
            return partFile.renameTo(new File(outputFile));
        } catch (Throwable ex) {
            return false;
        } finally {
            if (os != null)
                try {
                    os.close();
                } catch (IOException ignored) {
                }
        }
    }

    @NonNull
    public static BitmapCache getThumbnailCacheKey() {
        return BitmapCache.getCache(BitmapCache.CachePolicy.PAGE, BookDirType.THUMBNAIL);
    }

    @Nullable
    public static DrawableDescriptor.FileDescriptor getThumbnailFile(@NonNull String sourcePath,
                                                                     @NonNull String outputFile, int size, boolean crop) {
        final File output = new File(outputFile);
        // An existing output file is returned directly, without checking that its size or crop
        // match the request.
        if (output.exists()) {
            return DrawableDescriptor.fromFile(output);
        }
        // cache the thumbnail file
        final Bitmap photo = cacheThumbnail(sourcePath, outputFile, size, crop, true);
        if (photo == null) {
            return null;
        }

        return DrawableDescriptor.fromFile(output);
    }

    // returns null on failure; without returnBitmap, success is signalled by PLACEHOLDER_BITMAP
    private static Bitmap cacheThumbnail(@NonNull String sourcePath,
                                         @NonNull String outputFile, int size, boolean crop, boolean returnBitmap) {
        BufferedOutputStream os = null;
        boolean written = false;
        try {
            // When the output is reported present, it is decoded again only if the caller asked
            // for the bitmap.
            if (FileUtils.ensureFile(outputFile, false)) {
                return returnBitmap ? BitmapLoader.loadAny(YomApp.getApp(), outputFile, size, crop) : PLACEHOLDER_BITMAP;
            }

            os = new BufferedOutputStream(new FileOutputStream(new File(outputFile), false));

            // Format follows the source suffix: PNG and GIF sources are written as PNG and all
            // others as JPEG, so quality 85 matters only for JPEG.
            final BookFileType type = BookFileType.findBySuffix(sourcePath);

            Bitmap.CompressFormat fmt;
            if (BookFileType.PNG == type)
                fmt = Bitmap.CompressFormat.PNG;
            else if (BookFileType.GIF == type)
                fmt = Bitmap.CompressFormat.PNG;
            else
                fmt = Bitmap.CompressFormat.JPEG;

            // The output stream is opened before decoding, so a null decode leaves an empty file
            // that the finally block deletes because written is still false.
            final Bitmap photo = BitmapLoader.loadAny(null, sourcePath, size, crop);

            if (photo == null)
                return null;

            photo.compress(fmt, 85, os);

            os.flush();
            written = true;

            // Without returnBitmap the decoded bitmap is recycled and the shared placeholder
            // returned, so callers may only test it for null.
            if (!returnBitmap) {
                photo.recycle();
                return PLACEHOLDER_BITMAP;
            }

            return photo;
        } catch (Exception ex) {
            return null;
        } finally {
            if (os != null)
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            // Deleting an unfinished output stops a later call from finding a truncated file and
            // treating it as complete.
            if (os != null && !written)
                new File(outputFile).delete();
        }
    }

    /**
     * Decodes with crop requested, center-crops to size, and writes at quality 95, returning a
     * descriptor for the written file or null on IOException or a failed decode.
     */
    private static DrawableDescriptor.FileDescriptor createThumbnailFile(@NonNull String sourcePath, @NonNull String outputFile, int size) {
        BufferedOutputStream os = null;
        boolean written = false;
        try {
            if (FileUtils.ensureFile(outputFile, false)) {
                return DrawableDescriptor.FileDescriptor.fromFile(new File(outputFile));
            }

            os = new BufferedOutputStream(new FileOutputStream(new File(outputFile), false));

            Bitmap bitmap = BitmapLoader.loadAny(null, sourcePath, size, true);

            if (bitmap == null)
                return null;

            Bitmap photo = centerCrop(bitmap, size);
            // centerCrop may hand back its input, so the source is recycled only when a distinct
            // bitmap was produced.
            if (photo != bitmap)
                bitmap.recycle();

            final BookFileType type = BookFileType.findBySuffix(sourcePath);

            Bitmap.CompressFormat fmt;
            if (BookFileType.PNG == type)
                fmt = Bitmap.CompressFormat.PNG;
            else if (BookFileType.GIF == type)
                fmt = Bitmap.CompressFormat.PNG;
            else
                fmt = Bitmap.CompressFormat.JPEG;

            photo.compress(fmt, 95, os);

            os.flush();
            written = true;

            photo.recycle();
            return DrawableDescriptor.FileDescriptor.fromFile(new File(outputFile));
        } catch (IOException ex) {
            return null;
        } finally {
            if (os != null)
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            if (os != null && !written)
                new File(outputFile).delete();
        }
    }

    /**
     * The book comes from the photo's link, and the cast requires that object to also be a Book.
     */
    public static DrawableDescriptor.FileDescriptor getPhotoIconFile(@NonNull PhotoBookItem photo) {
        // photo thumb
        final EncryptedBook book = BookFileUtil.getBookFromLink(photo);
        final String photoPath = BookFileUtil.getItemFilePath(book, photo);
        final String iconPath = ThumbnailPaths.getIconPath((Book) book, photo, fileIconSize);

        // generate thumb and return
        return createThumbnailFile(photoPath, iconPath, fileIconSize);
    }

    /**
     * Image items get a generated icon, which may be null if creation fails; every other media
     * type gets the broken-image resource.
     */
    public static DrawableDescriptor getItemIcon(@NonNull BookContext bookContext, @NonNull FileBookItem fileItem) {
        if (MediaType.IMAGE == fileItem.getFileType().getTopType()) {
            // photo thumb
            final EncryptedBook book = bookContext.getMeta();
            return createThumbnailFile(BookFileUtil.getItemFilePath(book, fileItem),
                    ThumbnailPaths.getIconPath((Book) book, fileItem, fileIconSize), fileIconSize);
        } else {
            // non-image files get the broken image icon
            return DrawableDescriptor.fromResource(brokenImageIcon);
        }
    }

    /**
     * Uses thumbnailSize without crop and asks cacheThumbnail for no bitmap, so only success is
     * reported.
     */
    public static boolean prepareThumbnail(@NonNull Book book, @NonNull BookFileItem fileItem) {
        final String filePath = BookFileUtil.getItemFilePath(book, fileItem);
        final String iconPath = ThumbnailPaths.getIconPath(book, fileItem, ThumbnailUtil.thumbnailSize);

        return isThumbnailReady(filePath, iconPath, ThumbnailUtil.thumbnailSize, false);
    }

    /**
     * Uses fileIconSize with the center-cropped writer, unlike prepareThumbnail.
     */
    public static boolean prepareFileIcon(@NonNull Book book, @NonNull BookFileItem fileItem) {
        final String filePath = BookFileUtil.getItemFilePath(book, fileItem);
        final String iconPath = ThumbnailPaths.getIconPath(book, fileItem, ThumbnailUtil.fileIconSize);

        return makeThumbnailFile(filePath, iconPath, ThumbnailUtil.fileIconSize);
    }

    public static boolean makeThumbnailFile(@NonNull String url,
                                            @NonNull String outputFile, int size) {
        return createThumbnailFile(url, outputFile, size) != null;
    }

    /**
     * Also true when the output was already reported present, since cacheThumbnail then returns
     * the placeholder without rewriting.
     */
    public static boolean isThumbnailReady(@NonNull String sourcePath,
                                           @NonNull String outputFile, int size, boolean crop) {
        return cacheThumbnail(sourcePath, outputFile, size, crop, false) != null;
    }
}
