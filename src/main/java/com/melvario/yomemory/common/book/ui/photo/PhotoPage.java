/*
 * Base loader for single-photo pages. loadData opens the book, finds the photo by the model's id
 * in the photo table, and stores the photo and its collected entries on the model. It then decodes
 * the bitmap and sets NORMAL. Each failure stops the chain with LOAD_FAILED_LOCAL, a failed object
 * check adds a title, message and blocked icon, and the finally block runs notifyChange on every
 * exit, early returns included.
 */
package com.melvario.yomemory.common.book.ui.photo;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.exception.BookObjectException;
import com.melvario.yomemory.common.book.gps.BookHelper;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.util.LogUtil;

public abstract class PhotoPage<M extends PhotoModel, V extends FragmentView<M>>
        extends BookDependentPage<M, V> {
    @Override
    protected void loadData() {
        final PhotoModel model = getModel();
        try {
            final BookAccessor config;
            // Opening the book is tried on its own, so its failure is logged with its own message
            // before any table access.
            try {
                config = getBook();
            } catch (BookException e) {
                LogUtil.error(getPageName(), "open book failed", e);
                model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                return;
            }

            try {
                PhotoBookItem photo = config.getBookConfig()
                        .getTable(PhotoTableManager.class).findById(model.getPhotoId());
                // A missing row for the id is a load failure, and no bitmap is loaded.
                if (photo == null) {
                    model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                    return;
                }

                model.setPhoto(photo);
                loadPhotoList();
            } catch (BookException e) {
                model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                return;
            }

            try {
                new PhotoBitmapLoader().loadPhoto(model);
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
            model.setStatus(Model.LoadState.NORMAL);
        } catch (Exception e) {
            LogUtil.error(getPageName(), "load photo failed: " + model.getPhoto(), e);
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        } finally {
            notifyChange("loadData");
        }
    }

    @NonNull
    protected TaggedData<PhotoBookItem> loadPhotoList() {
        final PhotoModel model = getModel();
        TaggedData<PhotoBookItem> photoList = BookHelper.collectEntries(getBook().getBookConfig(),
                model.getPhoto());
        model.setObjectTagEntity(photoList);
        return photoList;
    }

}
