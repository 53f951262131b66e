/*
 * Builds and fills the editor layout for one photo: the image, its description and a row of tag
 * icons, plus controls to add tags, edit the description and remove the photo. createView inflates
 * the layout, caches its child views in fields and can attach the result to a host container.
 * onModelEvent must therefore come after a successful createView, and on every model event it
 * rebinds all parts from the PhotoTagData model. Clicks go out as EventBus events, either posted
 * here directly or through the owning PhotoEditorTangram. onDestroyView drops the tag views and
 * the image's picture and controller.
 */
package com.melvario.yomemory.common.book.ui.photo.tangram;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.ThumbnailPaths;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoActionEvent;
import com.melvario.yomemory.common.book.context.LayerManager;
import com.melvario.yomemory.common.map.layer.marker.LayerItemHolder;
import com.melvario.yomemory.common.marker.CachedRenderer;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.mvc.Model;
import org.melvario.mvc.ViewComponent;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class PhotoEditorView extends ViewComponent<PhotoTagData> {

    private LinearLayout tagBox;
    private View tagEmptyBox;
    private View tagAddBtn;
    private SimpleDraweeView image;
    private TextView descView;
    private View descEditBtn;
    private View descBox;
    private View removeBox;

    public PhotoEditorView(@NonNull PhotoEditorTangram owner) {
        super(owner);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        final
        Activity activity = provideActivity();
        // Without an activity or an owner there is nothing to build, so null is returned and every
        // field stays unset.
        if (activity == null)
            return null;

        final PhotoEditorTangram tangram = (PhotoEditorTangram) getOwner();
        if (tangram == null)
            return null;

        ViewGroup mainContainer = null;
        // A layout id of -1 means there is no host and the view is only returned. Any other id
        // must name a ViewGroup inside container; otherwise the miss is logged and null is
        // returned.
        if (-1 != tangram.getLayoutId()) {
            mainContainer = (ViewGroup) container.findViewById(tangram.getLayoutId());
            if (mainContainer == null) {
                LogUtil.error("PhotoEditorTangram", "cannot find view container", null);
                return null;
            }
        }

        // Inflated with no parent, so the view is attached below by addView with explicit sizes:
        // full width, with the height wrapping the content.
        ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.photo_tangram_edit, null);

        tagBox = (LinearLayout) mainView.findViewById(R.id.photo_tangram_tag_box);
        tagEmptyBox = mainView.findViewById(R.id.photo_tangram_tag_empty_box);
        tagAddBtn = mainView.findViewById(R.id.photo_tangram_tag_add_btn);
        image = (SimpleDraweeView) mainView.findViewById(R.id.photo_tangram_image);
        removeBox = mainView.findViewById(R.id.photo_tangram_remove_box);
        descBox = mainView.findViewById(R.id.photo_tangram_desc_box);
        descView = (TextView) mainView.findViewById(R.id.photo_tangram_desc_view);
        descEditBtn = mainView.findViewById(R.id.photo_tangram_desc_edit_btn);

        // The view starts with no tag icons and with the description hidden; onModelEvent fills
        // them in.
        tagBox.removeAllViews();
        descBox.setVisibility(View.GONE);
        if (mainContainer != null) {
            // Clears the host first, so repeated createView calls leave only one copy of the
            // editor inside it.
            mainContainer.removeAllViews();
            mainContainer.addView(mainView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return mainView;
    }

    @Override
    public void onDestroyView() {
        // The null checks cover the case where createView returned early and the fields were never
        // assigned.
        if (tagBox != null)
            tagBox.removeAllViews();
        if (image != null) {
            image.setImageBitmap(null);
            image.setController(null);
        }
    }

    /**
     * Runs the full rebind on any event, whatever its kind. The listeners are set again each time,
     * replacing the earlier ones.
     */
    @Override
    public void onModelEvent(Model.BaseEvent event) {
        final PhotoEditorTangram tangram = (PhotoEditorTangram) getOwner();
        if (tangram == null)
            return;

        final Activity activity = tangram.getActivity();
        if (activity == null)
            return;

        LayoutInflater inflater = LayoutInflater.from(activity);
        PhotoTagData tagData = getModel();
        PhotoBookItem photo = tagData.getPhoto();
        // Tags bind first and quietly give up when the book is missing. bindPhoto's getBook call
        // does not catch that case, so with no book the tags are cleared before the exception
        // leaves this method, and the description is not rebound.
        bindTags(tagData, activity, inflater);
        bindPhoto(photo, activity, tangram);
        bindDesc(photo);

        // Each control forwards to a tangram method that posts the event for the model's current
        // photo.
        tagAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tangram.postAddTagEvent();
            }
        });
        removeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tangram.postRemoveEvent();
            }
        });
        descEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tangram.postEditDescEvent();
            }
        });
    }

    private void bindPhoto(final PhotoBookItem photo, @NonNull Activity activity, @NonNull PhotoEditorTangram tangram) {
        // The calculator's point is copied into the image's LayoutParams. With the default
        // calculator the width is -1 (match parent) and only the height follows the photo's aspect
        // ratio.
        ViewGroup.LayoutParams properties = image.getLayoutParams();
        Point size = tangram.getSizeCalculator().calculateSize(activity, image, photo);
        properties.width = size.x;
        properties.height = size.y;
        image.setLayoutParams(properties);
        // getBook throws BookException when there is no host, and here it reaches the
        // caller.
        Book book = tangram.getBook().getBook();
        // Picks an image source in this order: an existing thumbnail file, then the thumbnail if
        // isThumbnailReady reports it ready for the item's file, and otherwise the full photo
        // file.
        String thumbnailPath = ThumbnailPaths.getIconPath(book, photo, ThumbnailUtil.thumbnailSize);
        File thumbnail = new File(thumbnailPath);
        if (thumbnail.exists()) {
            image.setImageURI(Uri.fromFile(thumbnail));
        } else if (ThumbnailUtil.isThumbnailReady(BookFileUtil.getItemFilePath(book, photo), thumbnailPath, ThumbnailUtil.thumbnailSize, false)) {
            image.setImageURI(Uri.fromFile(thumbnail));
        } else {
            File source = new File(BookFileUtil.getItemFilePath(book, photo));
            image.setImageURI(Uri.fromFile(source));
        }
        // Tapping the image posts PhotoActionEvent.Plain with the photo that was bound in this
        // call.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new PhotoActionEvent.Plain(photo));
            }
        });
    }

    private void bindDesc(final PhotoBookItem photo) {
        String desc = photo.getDescription();
        // A description that ObjectUtils.isEmpty treats as empty hides the whole box; otherwise
        // the box shows the text.
        if (ObjectUtils.isEmpty(desc)) {
            descBox.setVisibility(View.GONE);
        } else {
            descBox.setVisibility(View.VISIBLE);
            descView.setText(desc);
        }
        // The click listener is set even while the box is hidden, and it posts
        // PhotoActionEvent.Basic for this photo.
        descView.setClickable(true);
        descView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new PhotoActionEvent.Basic(photo));
            }
        });
    }

    private void bindTags(@NonNull PhotoTagData tagData, @NonNull Activity activity, @NonNull LayoutInflater inflater) {
        // Cleared on every bind, so icons from an earlier event never pile up. If the owner or the
        // book is missing, the row stays empty and its visibility is unchanged.
        tagBox.removeAllViews();
        final PhotoEditorTangram tangram = (PhotoEditorTangram) getOwner();
        if (tangram == null)
            return;
        BookAccessor bookAccessor;
        try {
            bookAccessor = tangram.getBook();
        } catch (BookException e) {
            //ignore
            return;
        }
        LayerManager layerManager = bookAccessor.getRatingConfig().getStore();
        Map<String, List<DynamicObject>> tagMap = tagData.getObjectTagEntity()
                .getTypeTagMap();
        // Visibility follows whether the map is empty, not the icons actually added. A non-empty
        // map whose entries are all skipped shows an empty tag row instead of the placeholder.
        if (tagMap.isEmpty()) {
            tagBox.setVisibility(View.GONE);
            tagEmptyBox.setVisibility(View.VISIBLE);
        } else {
            tagBox.setVisibility(View.VISIBLE);
            tagEmptyBox.setVisibility(View.GONE);
        }
        for (Map.Entry<String, List<DynamicObject>> entry : tagMap.entrySet()) {
            // Map keys name object types. A key with no class in the book, or with no layer item
            // for that class, is skipped along with all its objects.
            YoClass objectType = bookAccessor.getRootNode().findClass(entry.getKey());
            if (objectType == null)
                continue;
            LayerItemHolder layerItemHolder = layerManager.findLayerItem(objectType);
            if (layerItemHolder == null)
                continue;
            List<DynamicObject> objects = entry.getValue();
            // One renderer per type, built from that type's layer source and view, serves all of
            // the type's objects.
            CachedRenderer renderer = new CachedRenderer(layerItemHolder.getLayerSource(),
                    layerItemHolder.getView());
            for (final DynamicObject object : objects) {
                // Only markers returned as a FileDescriptor get an icon, loaded from its file
                // path; any other descriptor leaves that tag out of the row.
                final DrawableDescriptor descriptor = renderer.buildMarker(activity, bookAccessor, object, null, null);
                if (!DrawableDescriptor.FileDescriptor.class.isInstance(descriptor))
                    continue;
                DrawableDescriptor.FileDescriptor fileDescriptor = (DrawableDescriptor.FileDescriptor) descriptor;
                View view = inflater.inflate(R.layout.photo_tangram_tag_view, null);
                ImageView iconView = (ImageView) view.findViewById(R.id.photo_tangram_tag_icon);
                iconView.setImageURI(Uri.fromFile(new File(fileDescriptor.getPath())));
                // Clicking an icon posts TagSingle through the tangram with that tag object.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tangram.postTagClickEvent(object);
                    }
                });
                tagBox.addView(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }
}
