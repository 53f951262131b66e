package org.melvario.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;

/**
 * Bitmap helpers: the shared placeholder, subsampling and scaling.
 */
public class BitmapUtils {

    /**
     * Shown where an image is missing or can't be loaded: one grey pixel.
     */
    public static final Bitmap PLACEHOLDER_BITMAP = createPlaceholder();

    protected BitmapUtils() {
    }

    private static Bitmap createPlaceholder() {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        return bitmap;
    }

    /**
     * The largest power of two to subsample by that keeps the image at least reqWidth by reqHeight.
     */
    public static int calculateInSampleSize(@NonNull BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) return inSampleSize;
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Scales bitmap, keeping its aspect, so that its shorter side is length.
     */
    @NonNull
    public static Bitmap scaleToAtLeast(@NonNull Bitmap bitmap, float length) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = length / Math.min(width, height);
        if (width <= 0 || height <= 0 || length <= 0 || scale == 1f) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    /**
     * A size by size square from the middle of bitmap, scaled so that its shorter side is size.
     * A bitmap that is already size by size comes back as it is.
     */
    @NonNull
    public static Bitmap centerCrop(@NonNull Bitmap bitmap, int size) {
        if (size <= 0 || (bitmap.getWidth() == size && bitmap.getHeight() == size)) return bitmap;
        Bitmap scaled = scaleToAtLeast(bitmap, size);
        int side = Math.min(size, Math.min(scaled.getWidth(), scaled.getHeight()));
        Bitmap cropped = Bitmap.createBitmap(scaled, (scaled.getWidth() - side) / 2,
                (scaled.getHeight() - side) / 2, side, side);
        if (scaled != bitmap && scaled != cropped) scaled.recycle();
        return cropped;
    }
}
