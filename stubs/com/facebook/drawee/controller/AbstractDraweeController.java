package com.facebook.drawee.controller;

import android.net.Uri;
import android.support.annotation.Nullable;

/**
 * Stand-in for Fresco's controller (see com.facebook.drawee.backends.pipeline.Fresco for why): the
 * image that a drawee view is to show.
 */
public class AbstractDraweeController {

    @Nullable
    private final Uri uri;

    public AbstractDraweeController(@Nullable Uri uri) {
        this.uri = uri;
    }

    @Nullable
    public Uri getUri() {
        return uri;
    }
}
