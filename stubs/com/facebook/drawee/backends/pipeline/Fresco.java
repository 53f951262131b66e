package com.facebook.drawee.backends.pipeline;

import android.content.Context;

/**
 * Stand-in for Fresco's entry point. Fresco 1.13.0 is served, but Fresco.initialize starts
 * SoLoader, which fails under Robolectric (no native library folder; NullPointerException), and
 * its image pipeline keeps images in native memory through libraries built for Android's own C
 * library, which no JVM on Arm or x86 can load. The stand-in views decode with the platform's
 * BitmapFactory instead, so there is nothing to set up here.
 */
public final class Fresco {

    private Fresco() {
    }

    public static void initialize(Context context) {
    }

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
