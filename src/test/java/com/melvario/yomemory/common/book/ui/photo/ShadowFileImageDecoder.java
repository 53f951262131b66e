package com.melvario.yomemory.common.book.ui.photo;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Test shadow: Robolectric's image decoder lacks the file-descriptor decoder of SDK 34 and later,
 * so ImageView.setImageURI of a file URI finds no decoder. This one reads the file's descriptor as
 * the shadow reads a stream. Tests whose pages show photo files name it in their @Config (listed
 * in robolectric.properties it keeps the welcome page's picture from loading).
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source source) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, source);
    }
}
