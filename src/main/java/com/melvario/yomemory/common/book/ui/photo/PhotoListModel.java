/*
 * Holds a book's photos for list pages in a private list that callers can only read. The Uri
 * constructor leaves the list empty, while the explicit constructor copies the given items into
 * it.
 */
package com.melvario.yomemory.common.book.ui.photo;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.melvario.mvc.Model;

public abstract class PhotoListModel extends BookDependentPageModel {

    private final List<PhotoBookItem> photoList = new ArrayList<>();

    public PhotoListModel(Uri uri) {
        super(uri);
        if (Model.LoadState.NEED_LOAD != getStatus()) {
            return;
        }
    }

    public PhotoListModel(boolean verified, long bookId, @NonNull List<PhotoBookItem> list) {
        super(verified, bookId);

        photoList.addAll(list);
    }

    @NonNull
    public List<PhotoBookItem> getPhotoList() {
        return Collections.unmodifiableList(photoList);
    }
}
