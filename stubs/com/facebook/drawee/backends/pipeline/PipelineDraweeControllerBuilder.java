package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.controller.AbstractDraweeController;

/**
 * Stand-in for Fresco's controller builder (see {@link Fresco} for why): makes a controller that
 * loads one image.
 */
public class PipelineDraweeControllerBuilder {

    private Uri uri;

    PipelineDraweeControllerBuilder() {
    }

    public PipelineDraweeControllerBuilder setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public AbstractDraweeController build() {
        return new AbstractDraweeController(uri);
    }
}
