/*
 * Paint settings that name a foreground and a background image, both optional and read through
 * their serialized field names.
 */
package com.melvario.yomemory.common.book.style;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaintConfig implements Serializable {
    @SerializedName("foreground_image")
    @Nullable
    private String foregroundImage;

    @SerializedName("background_image")
    @Nullable
    private String backgroundImage;

    public PaintConfig() {
    }

    @Nullable
    public String getForegroundImage() {
        return foregroundImage;
    }

    @Nullable
    public String getBackgroundImage() {
        return backgroundImage;
    }
}
