/*
 * Shows a book's photos as a two-column grid for editing, with one cell per photo showing a
 * thumbnail, capture time, coordinates and pixel size. The adapter turns the model's photo list
 * into items that all use one holder type. Tapping a cell asks the owning page to select the
 * photo. A long press opens a popup menu whose remove, restore and edit entries are forwarded to
 * the owning page. Each action quietly does nothing once the fragment has no owner page or
 * activity.
 */
package com.melvario.yomemory.common.book.ui.photo;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.storage.ThumbnailPaths;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.RecyclerListController;
import com.melvario.yomemory.common.ui.decoration.GridDividerDecoration;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import org.melvario.location.GeoMath;
import org.melvario.location.ProviderLocation;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.UiUtil;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.g.time.IsoTimeFormats;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoListEditorFragment extends RecyclerListController<PhotoBookItem, PhotoEditorModel> {

    @Override
    protected ItemAdapter createAdapter() {
        // Delegates to newAdapter, which returns the concrete PhotoListAdapter type.
        return newAdapter();
    }

    public PhotoListEditorFragment(@NonNull PhotoListEditorPage owner) {
        super(owner);
    }

    protected PhotoListAdapter newAdapter() {
        return new PhotoListAdapter(this);
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager createLayoutManager(@NonNull Activity activity) {
        // Two columns per row, and each photo takes one cell.
        return new GridLayoutManager(activity, 2);
    }

    @NonNull
    @Override
    protected List<RecyclerView.ItemDecoration> createItemDecorations(@NonNull Activity activity) {
        List<RecyclerView.ItemDecoration> list = new ArrayList<>();
        list.add(new GridDividerDecoration(activity));
        return list;
    }

    /**
     * Bridges the editor model and the grid by mapping each photo to a view-type item and creating
     * the holder that draws it.
     */
    private static class PhotoListAdapter extends
            ListPresenter<PhotoBookItem, PhotoEditorModel, PhotoListEditorFragment> {

        private PhotoListAdapter(@NonNull PhotoListEditorFragment controller) {
            super(controller);
        }

        @NonNull
        @Override
        protected List<MultiTypeAdapter.ViewTypeItem<PhotoBookItem>> buildItems(@NonNull PhotoEditorModel model) {
            List<PhotoBookItem> photos = model.getPhotoList();
            List<MultiTypeAdapter.ViewTypeItem<PhotoBookItem>> items = new ArrayList<>();
            int size = photos.size();
            for (int i = 0; i < size; i++) {
                items.add(new MultiTypeAdapter.ViewTypeItem<>(PhotoListItemHolder.class, photos.get(i)));
            }
            return items;
        }

        /**
         * Every view class gets the same holder, so the requested viewClass, controller and layout
         * params are not used here.
         */
        @Override
        protected PhotoListItemHolder createHolder(@NonNull Class viewClass,
                @NonNull PhotoListEditorFragment controller, @NonNull ViewGroup parent,
                @NonNull ViewGroup.LayoutParams lp) {
            return new PhotoListItemHolder(this, parent);
        }
    }

    /**
     * Holder for one grid cell that inflates photo_list_edit_griditem and looks up its four child
     * views once, so binding only sets content.
     */
    private static class PhotoListItemHolder extends ItemAdapter.ItemViewHolder<PhotoBookItem, PhotoListAdapter> {
        private ImageView imageView;
        private TextView nameView;
        private TextView locationView;
        private TextView descView;

        PhotoListItemHolder(PhotoListAdapter adapter, @NonNull ViewGroup parent) {
            super(adapter, parent, R.layout.photo_list_edit_griditem);
            imageView = (ImageView) itemView.findViewById(R.id.photo_list_edit_item_image);
            nameView = (TextView) itemView.findViewById(R.id.photo_list_edit_item_name);
            locationView = (TextView) itemView.findViewById(R.id.photo_list_edit_item_location);
            descView = (TextView) itemView.findViewById(R.id.photo_list_edit_item_desc);
        }

        /**
         * Every bind sets all four views and installs both listeners again, so a reused holder
         * keeps nothing from the photo it showed before.
         */
        @Override
        protected boolean bindItemWithController(@NonNull PhotoBookItem item, @NonNull LayoutInflater inflater,
                @NonNull ModelHost host, @NonNull ModelView page) {
            PhotoListEditorPage editorPage = (PhotoListEditorPage) page;
            final PhotoListEditorFragment controller = (PhotoListEditorFragment) host;
            EncryptedBook book = editorPage.getBook().getBook();
            File file = new File(ThumbnailPaths.getIconPath(book, item, ThumbnailUtil.thumbnailSize));
            // The icon file at thumbnailSize is used when present. Otherwise prepareThumbnail is
            // asked to create it, and on success the same path is loaded. On failure the image is
            // cleared with a null URI.
            if (file.exists()) {
                imageView.setImageURI(Uri.fromFile(file));
            } else {
                if (ThumbnailUtil.prepareThumbnail(book, item)) {
                    imageView.setImageURI(Uri.fromFile(file));
                } else {
                    imageView.setImageURI(null);
                }
            }
            // A capture time of zero or less counts as unknown and shows the no-time text instead
            // of a formatted date.
            if (item.getSource().getTime() <= 0) {
                nameView.setText(R.string.photo_stauts_NoTime);
            } else {
                nameView.setText(IsoTimeFormats.formatByFlags(item.getSource().getTime(), true, true));
            }
            if (ProviderLocation.isUnusable(item.getSource())) {
                locationView.setText(R.string.photo_stauts_NoLocation);
            } else {
                // Coordinates are shown longitude first and then latitude, separated by a comma.
                locationView.setText(
                        GeoMath.format(item.getSource().getLongitude()) + ", " + GeoMath
                                .format(item.getSource().getLatitude()));
            }
            // Shows the pixel size, for example "4000 X 3000" for a photo 4000 wide and 3000 tall.
            descView.setText(item.getWidth() + " X " + item.getHeight());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener reads the holder's current item at click time rather than the
                    // item it was bound with, and ignores the click when there is none.
                    PhotoBookItem item = getCurrentItem();
                    if (item == null) {
                        return;
                    }
                    controller.editPhoto(item);
                }
            });
            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    PhotoBookItem item = getCurrentItem();
                    if (item == null) {
                        // The long press is consumed even when no item is bound, so Android does
                        // not follow it with a plain click.
                        return true;
                    }
                    controller.showItemMenu(v, item);
                    return true;
                }
            });
            return false;
        }
    }

    /**
     * Forwards to the owning page. Like removePhoto and editPhoto, it does nothing once the owner
     * is gone.
     */
    private void restorePhoto(PhotoBookItem item) {
        PhotoListEditorPage page = (PhotoListEditorPage) getOwner();
        if (page == null) {
            return;
        }

        page.restorePhoto(item);
    }

    private void removePhoto(PhotoBookItem item) {
        PhotoListEditorPage page = (PhotoListEditorPage) getOwner();
        if (page == null) {
            return;
        }
        page.deletePhoto(item);
    }

    private void editPhoto(@NonNull PhotoBookItem item) {
        PhotoListEditorPage page = (PhotoListEditorPage) getOwner();
        if (page == null) {
            return;
        }
        // Editing means posting a select event to the page, so a plain tap and the menu's edit
        // entry end in the same call.
        page.postSelectEvent(item);
    }

    private void showItemMenu(View actionView, final PhotoBookItem item) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Menu entries come from photo_edit_menu. Unknown ids fall through to the default case,
        // and the listener reports every click as handled.
        UiUtil.showPopupMenu(activity, actionView, R.menu.photo_edit_menu, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_remove:
                        removePhoto(item);
                        break;
                    case R.id.menu_restore:
                        restorePhoto(item);
                        break;
                    case R.id.menu_edit:
                        editPhoto(item);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }
}
