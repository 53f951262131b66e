/*
 * Holds one Bitmap in a final field.
 */
package com.melvario.yomemory.common.ui.picture;

import android.graphics.Bitmap;

public class BitmapHolder {
    public final Bitmap bitmap;

    public BitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
