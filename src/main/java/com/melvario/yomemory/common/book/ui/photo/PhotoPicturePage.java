/*
 * Page that only decodes a photo. Its model is a SimplePhotoEditorModel built from the URI, and
 * loadData calls PhotoBitmapLoader without opening any table. A failed object check sets a state
 * with title, message and blocked icon, a null bitmap sets LOAD_FAILED_LOCAL, and success sets
 * NORMAL. Each path notifies listeners once.
 */
package com.melvario.yomemory.common.book.ui.photo;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.exception.BookObjectException;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.mvc.Model;

public class PhotoPicturePage
        extends BookDependentPage<PhotoModel, PhotoPictureFragment> {

    @NonNull
    @Override
    public PhotoModel createModel(Uri uri) {
        return new PhotoModel.SimplePhotoEditorModel(uri);
    }

    @Override
    public PhotoPictureFragment createMvcView() {
        return new PhotoPictureFragment(this);
    }

    @Override
    protected void loadData() {
        PhotoModel model = getModel();
        Bitmap bitmap;
        try {
            bitmap = new PhotoBitmapLoader().loadPhoto(model);
        } catch (BookObjectException e) {
            model.setState(Model.LoadState.LOAD_FAILED_LOCAL, Message2.ofResId(R.string
                            .book_object_verify_failed_title),
                    Message2.ofResId(R.string.book_object_verify_failed_message),
                    DrawableDescriptor.fromResource(ThumbnailUtil
                            .blockedAppIcon)

            );
            notifyChange("loadData().loadEncryptPhoto");
            return;
        }

        // A null bitmap with no exception still counts as a local load failure.
        if (bitmap == null) {
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            notifyChange("loadData");
            return;
        }

        model.setStatus(Model.LoadState.NORMAL);
        notifyChange("loadData");
    }

    @Override
    @NonNull
    public String getPageName() {
        return "PhotoPicture";
    }
}
