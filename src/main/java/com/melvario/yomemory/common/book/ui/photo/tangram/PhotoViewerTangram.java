/*
 * Read-only variant of the photo controller. It supplies only its name and a PhotoViewerView, and
 * inherits the model, the book lookup and the size calculator from the base class.
 */
package com.melvario.yomemory.common.book.ui.photo.tangram;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookHolder;

import org.melvario.ui.ActivityProvider;

public class PhotoViewerTangram extends AbstractPhotoTangram<PhotoViewerView>
        implements BookHolder {

    @Override
    public PhotoViewerView createMvcView() {
        return createView();
    }

    public PhotoViewerTangram(@NonNull ActivityProvider activityProvider, int layoutId) {
        super(activityProvider, layoutId);
    }

    @NonNull
    @Override
    public String getName() {
        return "PhotoViewerTangram";
    }

    public PhotoViewerView createView() {
        return new PhotoViewerView(this);
    }
}
