/*
 * Fragment view that shows the requested picture in an ImageView with zoom handled by
 * PhotoViewAttacher. It takes the bitmap from the loader's cache rather than loading it, and shows
 * the missing-app icon when the cache has none.
 */
package com.melvario.yomemory.common.ui.picture;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.util.BitmapUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PictureView extends FragmentView<PictureRequest> {
    private ImageView imageView;
    private PhotoViewAttacher attacher;

    public PictureView(@NonNull PicturePage controller) {
        super(controller);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.photo_full_picture_fragment, null);
        imageView = (ImageView) view.findViewById(R.id.photo_image_view);
        // The drawee view in this layout is hidden so that only the plain ImageView shows.
        view.findViewById(R.id.photo_drawee_view).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (attacher != null) {
            attacher.cleanup();
        }
        if (imageView != null) {
            // Swaps in a placeholder so the ImageView no longer holds the loaded bitmap once the
            // view is gone.
            imageView.setImageBitmap(BitmapUtils.PLACEHOLDER_BITMAP);
        }
    }

    @Override
    public void onModelEvent(Model.BaseEvent evt) {
        // Only the first model event sets up zoom and the image; later events return here because
        // the attacher already exists.
        if (attacher != null) {
            return;
        }
        attacher = new PhotoViewAttacher(imageView);
        PictureRequest request = getModel();
        Bitmap bitmap = new PictureLoader().getCachedBitmap(request);
        if (bitmap == null) {
            imageView.setImageResource(ThumbnailUtil.missingAppIcon);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }
}
