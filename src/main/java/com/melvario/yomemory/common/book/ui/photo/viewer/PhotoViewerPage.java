/*
 * Top-level photo viewer page. It creates a PhotoModel from the launch Uri, uses a
 * PhotoViewerPager as its view and shows a fixed toolbar title.
 */
package com.melvario.yomemory.common.book.ui.photo.viewer;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.photo.PhotoModel;
import com.melvario.yomemory.common.book.ui.photo.PhotoPage;

import org.melvario.mvc.StatefulModel;

public class PhotoViewerPage extends PhotoPage {

    @Override
    @NonNull
    public StatefulModel createModel(Uri arguments) {
        return newPresenter(arguments);
    }

    @Override
    public PhotoViewerPager createMvcView() {
        return createPagerView();
    }

    public PhotoViewerPager createPagerView() {
        return new PhotoViewerPager(this);
    }

    @NonNull
    public final PhotoModel newPresenter(Uri arguments) {
        return new PhotoModel.SimplePhotoEditorModel(arguments);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        // PhotoViewerPager.setupPager replaces this title with one carrying the photo's time when
        // that time is positive.
        toolbar.setTitle(R.string.photo_detail_title);
        return true;
    }

    @NonNull
    @Override
    public String getPageName() {
        return "PhotoViewer";
    }

}
