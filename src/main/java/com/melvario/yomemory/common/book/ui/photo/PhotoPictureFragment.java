/*
 * Shows one photo full screen. While the model reports its first show, an encrypted photo goes
 * into a plain image view with pinch zoom and shows only the cached thumbnail bitmap. Any other
 * photo is loaded by Fresco from its item file into a zoomable drawee view. Destroying the view
 * releases the zoom attacher, swaps both views to the placeholder bitmap and detaches the Fresco
 * controller.
 */
package com.melvario.yomemory.common.book.ui.photo;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.util.BitmapUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoPictureFragment extends FragmentView<PhotoModel> {

    private ImageView imageView;
    private ZoomableDraweeView zoomableView;

    PhotoPictureFragment(@NonNull PhotoPicturePage page) {
        super(page);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.photo_full_picture_fragment, null);
        imageView = (ImageView) rootView.findViewById(R.id.photo_image_view);
        zoomableView = (ZoomableDraweeView) rootView.findViewById(R.id.photo_drawee_view);
        return rootView;
    }

    private PhotoViewAttacher photoViewer;

    @Override
    public void onDestroyView() {
        if (photoViewer != null) {
            photoViewer.cleanup();
        }
        if (imageView != null) {
            imageView.setImageBitmap(BitmapUtils.PLACEHOLDER_BITMAP);
        }
        if (zoomableView != null) {
            zoomableView.setController(null);
            zoomableView.setImageBitmap(BitmapUtils.PLACEHOLDER_BITMAP);
        }
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        PhotoPicturePage page = (PhotoPicturePage) getOwner();
        if (page == null) {
            return;
        }
        final PhotoModel model = getModel();
        // Later events change nothing, because the choice between the two views is made only here.
        if (model.isFirstShow()) {
            if (page.getBook().getBook().isEncrypted(model.getPhoto())) {
                zoomableView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                photoViewer = new PhotoViewAttacher(imageView);
                // Only the cache is consulted, so a photo that loadPhoto has not decoded yet shows
                // the missing-icon image.
                Bitmap bitmap = new PhotoBitmapLoader().loadThumbnail(model);
                if (bitmap == null) {
                    imageView.setImageResource(ThumbnailUtil.missingAppIcon);
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            } else {
                zoomableView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                // The drawee gets the item file path as a file URI and leaves decoding and zooming
                // to Fresco.
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(Uri.fromFile(new File(BookFileUtil.getItemFilePath(model.getEncryptedBook(), model.getPhoto()))))
                        .build();
                zoomableView.setController(controller);
            }
        }
    }
}
