/*
 * Controller for picking a photo file and showing on an embedded map where ProviderLocation places
 * it. It opens a file picker for a single JPEG and gets the chosen path back as a
 * PhotoSelectedEvent on the main thread. It then stores the path in the model and recenters the
 * map. The back key and the exit dialogs decide whether the host activity gets RESULT_OK with the
 * path or RESULT_CANCELED. A photo marker reported by the layer listener opens a map_point view
 * for its position.
 */
package com.melvario.yomemory.common.book.ui.photo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.layer.marker.PositionLayerItem;
import com.melvario.yomemory.common.ui.pick.FilePickModel;
import com.melvario.yomemory.common.ui.pick.PickModel;

import java.lang.ref.WeakReference;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.location.Position2D;
import org.melvario.location.ProviderLocation;
import org.melvario.model.Message2;
import org.melvario.model.TypeDescriptor;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.AbstractModel.Request;
import org.melvario.mvc.ViewController;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;

public class PhotoPickPage extends YomController<PhotoPickModel, PhotoPickFragment> implements Marker2 {
    /**
     * Created with the page and attached to the map in createPlugins.
     */
    private final PhotoLayerListener layerListener = new PhotoLayerListener(this);
    /**
     * Set only in createPlugins. showPhotoOnMap reads it, so the plugins must be built before any
     * photo is shown.
     */
    MapTangramFragment mapView;

    @NonNull
    @Override
    public PhotoPickModel createModel(Uri uri) {
        return new PhotoPickModel(uri);
    }

    @Override
    public PhotoPickFragment createMvcView() {
        return new PhotoPickFragment(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers so onPhotoFileSelected receives PhotoSelectedEvent on the main thread, until
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Adds the map fragment, bound to the photo_pick_map_box container and to the layer listener,
     * to the base plugins.
     */
    @NonNull
    @Override
    protected List<ViewController<?, ?>> createPlugins() {
        List<ViewController<?, ?>> controllers = super.createPlugins();
        mapView = new MapTangramFragment(this,
                R.id.photo_pick_map_box
        );
        mapView.addListener(layerListener);
        controllers.add(mapView);
        return controllers;
    }

    /**
     * Modes 0 and 2 ask for confirmation when a path has been picked, each with its own wording
     * and request code, and otherwise cancel. Mode 1 cancels at once, and any other mode falls to
     * the base. Every handled mode returns true, so the back press is consumed.
     */
    @Override
    protected boolean handleBackPress() {
        PhotoPickModel model = getModel();
        switch (model.mode) {
            case 0:
                if (!ObjectUtils.isEmpty(model.getPickPhotoPath())) {
                    UiUtil.showYesNoDialog(this,
                            Message2.ofResId(R.string.photo_pick_ExitTip_title),
                            Message2.ofResId(R.string.photo_pick_ExitTip_desc),
                            getRequestCode("PhotoPick.REQ_PICK_EXIT_CONFIRM")
                    );
                } else {
                    finishCancelled();
                }
                break;
            case 1:
                finishCancelled();
                break;
            case 2:
                if (!ObjectUtils.isEmpty(model.getPickPhotoPath())) {
                    UiUtil.showYesNoDialog(
                            this,
                            Message2.ofResId(R.string.photo_edit_ExitTip_title),
                            Message2.ofResId(R.string.photo_edit_ExitTip_desc),
                            getRequestCode("PhotoPick.REQ_EDIT_EXIT_CONFIRM")
                    );
                } else {
                    finishCancelled();
                }
                break;
            default:
                return super.handleBackPress();
        }

        return true;
    }

    /**
     * Modes 1 and 2 first put the map on model.path; every mode then becomes NORMAL and notifies
     * listeners.
     */
    @Override
    protected void loadData() {
        PhotoPickModel model = getModel();
        switch (model.mode) {
            case 2:
            case 1:
                showPhotoOnMap(model.path);
                break;
        }
        model.setStatus(Model.LoadState.NORMAL);
        notifyChange("loadData");
    }

    /**
     * Does nothing without a host activity; otherwise it sets RESULT_CANCELED and leaves through
     * jumpToExternalApp.
     */
    void finishCancelled() {
        Activity activity = getHostActivity();
        if (activity == null) return;
        activity.setResult(Activity.RESULT_CANCELED);
        jumpToExternalApp();
    }

    /**
     * Returns the picked path in the "path" extra with RESULT_OK. Like finishCancelled, it does
     * nothing without a host activity.
     */
    void finishWithPath() {
        Activity activity = getHostActivity();
        if (activity == null) return;
        Intent data = new Intent();
        PhotoPickModel model = getModel();
        data.putExtra("path", model.getPickPhotoPath());
        activity.setResult(Activity.RESULT_OK, data);
        jumpToExternalApp();
    }

    /**
     * A non-OK file-pick result cancels the whole pick; an OK one is re-posted as a
     * PhotoSelectedEvent for onPhotoFileSelected. For both exit dialogs, RESULT_CANCELED keeps the
     * page open, RESULT_FIRST_USER cancels and RESULT_OK returns the path.
     */
    @Override
    public void onRequestResult(@NonNull Request request, int result, Intent intent) {
        switch (request.name) {
            case "PhotoPick.REQ_PICK_FILE":
                if (Activity.RESULT_OK != result) {
                    finishCancelled();
                    break;
                }
                String path = intent.getStringExtra("new_value");
                PhotoSelectedEvent event = new PhotoSelectedEvent(path);
                EventBus.getDefault().post(event);
                break;
            case "PhotoPick.REQ_PICK_EXIT_CONFIRM":
                if (Activity.RESULT_CANCELED == result) {
                    return;
                }
                if (Activity.RESULT_FIRST_USER == result) {
                    finishCancelled();
                } else if (Activity.RESULT_OK == result) {
                    finishWithPath();
                }
                break;
            case "PhotoPick.REQ_EDIT_EXIT_CONFIRM":
                if (Activity.RESULT_CANCELED == result) {
                    return;
                }
                if (Activity.RESULT_FIRST_USER == result) {
                    finishCancelled();
                } else if (Activity.RESULT_OK == result) {
                    finishWithPath();
                }
                break;
        }
    }

    /**
     * Starts an ACTION_PICK for the app's file_pick screen, limited to single files with the JPEG
     * suffix. Its answer comes back under PhotoPick.REQ_PICK_FILE.
     */
    void releaseView() {
        Uri uri = new UrlBuilder(
                "yomemory",
                "ui"
        )
                .setPath("file_pick")
                .addParam("accept_mode", FilePickModel.AcceptMode.FILE.name())
                .addParam("suffix", BookFileType.JPEG.getSuffix())
                .addParam("selection", PickModel.SelectionMode.SINGLE.name())
                .toUri();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(uri);
        startActivityForResult(intent, getRequestCode("PhotoPick.REQ_PICK_FILE"));
    }

    /**
     * A null event or path is ignored. Otherwise the path is stored, the map is moved and the
     * status is refreshed.
     */
    @Subscriber(mode = ThreadMode.MAIN)
    public void onPhotoFileSelected(PhotoSelectedEvent event) {
        if (event == null) return;
        String path = event.path;
        if (path == null) return;
        PhotoPickModel model = getModel();
        model.setPickPhotoPath(path);
        showPhotoOnMap(path);
        refreshStatus();
    }

    /**
     * Centers the map on the file's position at zoom 10 with no animation, then clears the layers.
     * Example: a path with no usable position still sets the center but leaves the map with no
     * layers.
     */
    private void showPhotoOnMap(@NonNull String path) {
        ProviderLocation position = ProviderLocation.fromPath(path);
        MapTangramModel model = mapView.getModel();
        MapUpdate update = new MapUpdate.MapUpdateBuilder()
                .setCenter(position)
                .setZoom(10.0F)
                .setAnimateDuration(0)
                .build();
        model.setInitialStatus(update);
        // The layers are cleared, and only a real position puts a single marker for this file.
        model.clearLayers();
        if (!ProviderLocation.isUnusable(position)) {
            PositionLayerItem layer = new PositionLayerItem.Builder()
                    .setTitle(path)
                    .setPosition(position)
                    .build();
            model.setLayers(
                    EntityLayer.createLayer(
                            layer
                    )
            );
        }
    }

    /**
     * Opens an ACTION_VIEW on the map_point screen, with lat and lon taken from the position.
     */
    void showPointOnMap(Position2D position, String name) {
        Uri uri = new UrlBuilder("yomemory", "ui")
                .setPath("map_point")
                .addParam("lat", Double.valueOf(position.getLatitude()))
                .addParam("lon", Double.valueOf(position.getLongitude()))
                .toUri();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Holds the page weakly, so the map's listener does not keep the page reachable. Once the page
     * is collected, no marker is handled.
     */
    private static class PhotoLayerListener implements MapTangramFragment.LayerClickListener {
        private final WeakReference<PhotoPickPage> pageRef;

        private PhotoLayerListener(@NonNull PhotoPickPage page) {
            this.pageRef = new WeakReference<>(page);
        }

        @Override
        public boolean onLocationUpdate(@NonNull MarkerLayerItem marker) {
            PhotoPickPage page = pageRef.get();
            if (page == null) return false;
            TypeDescriptor type = marker.getType();
            if (ObjectType.PHOTO.equals(type)) {
                String photoPath = (String) marker.getData();
                page.showPointOnMap(marker.getPosition(), photoPath);
                return true;
            }
            return false;
        }
    }

    @Override
    @NonNull
    public final String getPageName() {
        return "PhotoPick";
    }
}
