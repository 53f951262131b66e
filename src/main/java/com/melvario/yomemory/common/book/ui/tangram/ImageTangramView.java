/*
 * Draws an ImageTangram: the image, sized by the controller's sizer, plus a remove box that is
 * shown only in edit mode. createView inflates the layout and keeps the image and remove box
 * views; onModelEvent and bindImage use those fields, so createView must run first. Taps are
 * posted on the default EventBus as ClickTangram or RemoveTangram events that carry the item.
 */
package com.melvario.yomemory.common.book.ui.tangram;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.ThumbnailPaths;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;

import org.simple.eventbus.EventBus;
import org.melvario.mvc.Model;
import org.melvario.mvc.ViewComponent;
import org.melvario.util.LogUtil;

/**
 * Image Tangram View.
 */
public class ImageTangramView extends ViewComponent<ImageTangramModel> {
    private SimpleDraweeView image;
    private View removeBox;

    /**
     * Constructor.
     *
     * @param model owning tangram controller.
     */
    public ImageTangramView(@NonNull final ImageTangram model) {
        super(model);
    }

    /**
     * Returns null when there is no owner or activity, or when the owner's layout id is set but no
     * container with that id exists.
     */
    @Override
    public ViewGroup createView(@NonNull final LayoutInflater inflater, final ViewGroup container) {
        ImageTangram model = getOwner();
        if (model == null) return null;
        Activity activity = model.getActivity();
        if (activity == null) return null;

        ViewGroup parent = null;
        // A layout id of -1 means no target container: the inflated view is returned but not
        // attached anywhere.
        if (-1 != model.getLayoutId()) {
            parent = (ViewGroup) container.findViewById(model.getLayoutId());
            if (parent == null) {
                LogUtil.error("ImageTangramView", "cannot find view container", null);
                return null;
            }
        }

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.image_tangram,
                null);
        image = (SimpleDraweeView) view
                .findViewById(R.id.image_tangram_image);

        removeBox = view.findViewById(R.id.image_tangram_remove_box);

        if (parent != null) {
            // Any earlier content in the container is replaced, so it holds at most this one
            // tangram.
            parent.removeAllViews();
            parent.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears both the image and the drawee controller, so the image view no longer holds the
        // last image.
        if (image != null) {
            image.setImageBitmap(null);
            image.setController(null);
        }
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        ImageTangram parent = getOwner();
        if (parent == null) return;
        Activity activity = parent.getActivity();
        if (activity == null) return;
        ImageTangramModel model = getModel();

        final FileBookItem item = model.getImageFile();

        // Runs on every model event, so the image, its size and its click target always match the
        // model's current item.
        bindImage(item, activity, parent);

        if (model.isEditMode()) {
            removeBox.setVisibility(View.VISIBLE);
            removeBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new ImageTangram.RemoveTangram(item));
                }
            });
        } else {
            removeBox.setVisibility(View.GONE);
        }
    }

    private void bindImage(@NonNull final FileBookItem item,
                           @NonNull final Activity activity, @NonNull final ImageTangram parent) {

        ViewGroup.LayoutParams lp = image.getLayoutParams();

        // With DefaultSizer, x is -1, so the width becomes MATCH_PARENT while the height is fixed.
        final Point size = parent.getSizer().measure(activity, image, item);

        lp.width = size.x;
        lp.height = size.y;

        image.setLayoutParams(lp);

        final EncryptedBook book = parent.getBook().getBook();
        final String path = ThumbnailPaths.getIconPath(book, item, ThumbnailUtil.thumbnailSize);
        File imageFile = new File(path);
        // The source is chosen in order: the existing thumbnail file first, then the same
        // thumbnail path if isThumbnailReady returns true for it, and otherwise the original item
        // file.
        if (imageFile.exists()) {
            image.setImageURI(Uri.fromFile(imageFile));
        } else if (ThumbnailUtil.isThumbnailReady(BookFileUtil.getItemFilePath(book, item), path,
                ThumbnailUtil.thumbnailSize, false)) {
            image.setImageURI(Uri.fromFile(imageFile));
        } else {
            // use original file
            imageFile = new File(BookFileUtil.getItemFilePath(book, item));
            image.setImageURI(Uri.fromFile(imageFile));
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ImageTangram.ClickTangram(item));
            }
        });
    }
}
