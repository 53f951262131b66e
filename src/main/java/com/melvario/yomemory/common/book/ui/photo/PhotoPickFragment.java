/*
 * Shows the photo picker screen: an image preview, a map box or a no-location notice, and OK,
 * cancel and select buttons that call back into the owning page. The first event while the model
 * reports its first show marks it shown and applies the start mode. Every later event shows the
 * picture for the current mode and updates the map area. Images are decoded down-sampled so both
 * sides stay at least 200 pixels where the source allows, and a single zoom attacher is refreshed
 * on each load.
 */
package com.melvario.yomemory.common.book.ui.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvario.yomemory.R;

import org.melvario.location.Position2D;
import org.melvario.location.ProviderLocation;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoPickFragment extends FragmentView<PhotoPickModel> {

    private ViewGroup mapBox;
    private ImageView imageView;
    private View noLocationView = null;
    private ViewGroup buttonBox;

    public PhotoPickFragment(PhotoPickPage owner) {
        super(owner);
    }

    /**
     * One listener serves all three buttons and dispatches on the view id. Clicks that arrive
     * after the owner page is gone are ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PhotoPickPage page = (PhotoPickPage) getOwner();
            if (page == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.photo_pick_ok:
                    page.finishWithPath();
                    break;
                case R.id.photo_pick_cancel:
                    page.finishCancelled();
                    break;
                case R.id.photo_pick_select:
                    page.releaseView();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        // The child views are looked up once here, and the other methods use these fields on the
        // assumption that createView has already run.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.photo_pick_fragment, null, false);

        mapBox = (ViewGroup) view.findViewById(R.id.photo_pick_map_box);
        imageView = (ImageView) view.findViewById(R.id.photo_pick_image);
        noLocationView = view.findViewById(R.id.photo_pick_map_NoLocation);
        buttonBox = (ViewGroup) view.findViewById(R.id.photo_pick_ButtonBox);

        view.findViewById(R.id.photo_pick_ok).setOnClickListener(clickListener);
        view.findViewById(R.id.photo_pick_cancel).setOnClickListener(clickListener);
        view.findViewById(R.id.photo_pick_select).setOnClickListener(clickListener);
        return view;
    }

    @Override
    public final void onModelEvent(Model.BaseEvent event) {
        PhotoPickPage page = (PhotoPickPage) getOwner();
        if (page == null) {
            return;
        }
        PhotoPickModel model = page.getModel();
        if (model.isFirstShow()) {
            // markShown runs before showMode so that later events take the showPicture path
            // instead of applying the start mode again.
            model.markShown();
            showMode();
        } else {
            showPicture();
        }
    }

    @Override
    public void onDestroyView() {
        // do nothing
    }

    protected void showMode() {
        PhotoPickPage page = (PhotoPickPage) getOwner();
        if (page == null) {
            return;
        }
        PhotoPickModel model = page.getModel();
        // Mode 0 hands control straight back to the page through releaseView. Modes 1 and 2 hide
        // the buttons and preview the model's path. Any other mode only hides the no-location
        // notice.
        switch (model.mode) {
            case 0:
                page.releaseView();
                return;
            case 1:
            case 2:
                buttonBox.setVisibility(View.GONE);
                loadImage(model.path);
                break;
            default:
                noLocationView.setVisibility(View.GONE);
                break;
        }
    }

    protected void showPicture() {
        PhotoPickPage page = (PhotoPickPage) getOwner();
        if (page == null) {
            return;
        }
        String path = null;
        PhotoPickModel model = page.getModel();
        // Mode 0 uses the path picked at run time, modes 1 and 2 use the fixed path from the
        // model, and other modes have none, which hides the image.
        switch (model.mode) {
            case 0:
                path = model.getPickPhotoPath();
                break;
            case 1:
            case 2:
                path = model.path;
                break;
            default:
                break;
        }

        if (ObjectUtils.isEmpty(path)) {
            imageView.setVisibility(View.INVISIBLE);
            return;
        }

        loadImage(path);
        // Reached only with a non-empty path, so the map is shown exactly when the page's map
        // center is a valid position.
        updateMapVisibility(path);
    }

    /**
     * The sample size halves both sides until either would drop below 200. For a 1600x1200 file
     * the loop goes 1, 2, 4 and stops because 1200/4/2=150 is below 200, decoding at about
     * 400x300.
     */
    private void loadImage(String path) {
        if (ObjectUtils.isEmpty(path)) {
            imageView.setVisibility(View.INVISIBLE);
            return;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        int inSampleSize = 1;
        int reqSize = 200;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        while (options.outWidth / inSampleSize / 2 >= reqSize &&
                options.outHeight / inSampleSize / 2 >= reqSize) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        // The attacher is created once for the image view and reused, and update refreshes it
        // after each new bitmap.
        if (photoView == null) {
            photoView = new PhotoViewAttacher(imageView);
        }
        photoView.update();
    }

    private PhotoViewAttacher photoView;

    private void updateMapVisibility(String path) {
        PhotoPickPage page = (PhotoPickPage) getOwner();
        if (page == null) {
            return;
        }
        if (Position2D.isValid(page.mapView.getMapStatus().getCenter())
                && !ObjectUtils.isEmpty(path)) {
            noLocationView.setVisibility(View.GONE);
            mapBox.setVisibility(View.VISIBLE);
        } else {
            noLocationView.setVisibility(View.VISIBLE);
            mapBox.setVisibility(View.GONE);
        }
    }
}
