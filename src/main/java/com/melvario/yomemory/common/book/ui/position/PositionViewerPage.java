/*
 * A map page that shows one stored position, the model's owner, as a marker and can also locate
 * the device. createModel and createMvcView hand off to createPageModel and createView, so a
 * subclass changes the model and view types by overriding those two. The map fragment is made in
 * createPlugins, and loadData then draws the owner on it, so plugins must exist before data loads.
 * beginLocation checks the runtime permission, asking for it with request code 1, and otherwise
 * starts a request on LocationSource. The inner LocationCallback reports back into onLocateSuccess
 * or onLocateFail, which release the source and update the model and the map.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.Manifest;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.map.LocationSource;
import com.melvario.yomemory.common.map.MapJumper;
import com.melvario.yomemory.common.map.MapOverlayFactory;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.UpdatePolicy;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.LayerItem;
import com.melvario.yomemory.common.map.layer.marker.PositionLayerItem;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.map.position.TimedMapPosition;

import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.location.Position2D;
import org.melvario.location.Position3D;
import org.melvario.location.ProviderLocation;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.mvc.ViewController;
import org.melvario.ui.PermissionHelper;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;

/**
 * position viewer page.
 *
 */
public class PositionViewerPage<M extends PositionPage, V extends PositionViewerView<M>> extends YomController {

    /**
     * Held as a write lock for all of beginLocation, so only one thread at a time checks
     * permission and starts a location request.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Stays null until createPlugins runs; showLocation and onLocateSuccess check for null before
     * using it.
     */
    protected MapTangramFragment mapFragment;
    private LocationSource locationSource = new LocationSource(new LocationCallback());
    private PermissionHelper permissionHelper = new PermissionHelper(this);

    @Override
    @NonNull
    public StatefulModel createModel(Uri uri) {
        return createPageModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createView();
    }

    /**
     * Only request code 1, the code beginLocation uses, leads to a notification. Results for other
     * codes still go through permissionHelper but nothing else happens.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        PermissionHelper.PermissionResult result = permissionHelper.onRequestPermissionsResult(requestCode,
                permissions, grantResults);
        if (requestCode == 1) {
            if (result.allGranted()) {
                notifyChange("onRequestPermissionsResult()");
            } else {
                notifyChange("onRequestPermissionsFailed");
                UiUtil.showToast(R.string.location_permission_not_granted);
            }
        }
    }

    /**
     * The cast is unchecked, so a subclass that binds V to a narrower view type needs to override
     * this to return an instance of that type.
     */
    public V createView() {
        // noinspection unchecked
        return (V) new PositionViewerView<M>(this);
    }

    /**
     * The cast is unchecked; a subclass that binds M to a subtype of PositionPage must override
     * this to build that subtype.
     */
    @NonNull
    public M createPageModel(Uri uri) {
        // noinspection unchecked
        return (M) new PositionPage(uri);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolBar) {
        toolBar.setTitle(R.string.position_view_title);

        return true;
    }

    @NonNull
    @Override
    protected List<ViewController<?, ?>> createPlugins() {
        final List<ViewController<?, ?>> plugins = super.createPlugins();
        mapFragment = new MapTangramFragment(this, R.id.map_point_map_box);
        plugins.add(mapFragment);
        return plugins;
    }

    @Override
    protected void loadData() {
        // The first camera placement during load is made without animation.
        setAnimationEnabled(false);

        ((PositionPage) getControllerModel()).setStatus(Model.LoadState.NORMAL);
        showObjectLocation();

        // notify UI
        notifyChange("loadData");
    }

    /**
     * If the owner position is null, this only logs an error and leaves the map as it was.
     * Otherwise it swaps every existing layer for one layer holding the owner marker, then sets
     * the initial camera to that point at zoom 10 with no animation.
     */
    protected void showObjectLocation() {
        final Position3D position = ((PositionPage) getControllerModel()).getOwner();
        if (ProviderLocation.isNull(position)) {
            LogUtil.error(getPageName(), "object location is invalid", null);
        } else {
            final PositionLayerItem positionItem = new PositionLayerItem.Builder().setPosition(position).build();
            MapBound.MapBoundBuilder boundBuilder = new MapBound.MapBoundBuilder();
            boundBuilder.includeLayer((LayerItem) positionItem);

            // update layer UI
            MapTangramModel model = mapFragment.getModel();
            model.clearLayers();
            model.setLayers(EntityLayer.createLayer(positionItem));

            // update camera
            model.setInitialStatus(
                    new MapUpdate.MapUpdateBuilder().setCenter(position).setZoom(10.0F).setAnimateDuration(0)
                            .build());
        }
    }


    void jumpToLocation() {
        if (getHostActivity() == null) {
            return;
        }

        final Position3D position = ((PositionPage) getControllerModel()).getOwner();
        if (Position2D.isNull(position)) {
            return;
        }

        MapJumper.showJumpDialog(this, position, 1);
    }

    /**
     * Returns a location only when the source can supply one at once. Otherwise it returns null
     * and the result arrives later through LocationCallback. When permission is missing on API 23
     * or higher it notifies and may request permission; the answer is then handled in
     * onRequestPermissionsResult.
     */
    @Nullable
    public ProviderLocation beginLocation(Object tag, boolean highAccuracy) {
        lock.writeLock().lock();
        try {
            final PositionPage model = (PositionPage) getControllerModel();

            // Runtime location permission exists only from Android M on, so older devices go
            // straight to the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !MapJumper.hasLocationPermission(getContext())) {
                // no permission, request it
                notifyChange("beginLocation().requestPermissions");

                if (!MapJumper.lacksLocationPermission(getContext())) {
                    permissionHelper.requestPermissions(1,
                            new String[] {
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                            });
                }

                return null;
            }

            // get and return new location
            final ProviderLocation loc = locationSource.requestLocation(this, highAccuracy, tag);
            // A location that is ready at once is stored and returned without calling
            // notifyChange; the null path does notify.
            if (loc != null) {
                model.setLocation(loc);
                return loc;
            }

            // no new location
            notifyChange("beginLocation");
            return null;
        } finally {
            lock.writeLock().unlock();
        }

    }

    private boolean releaseLocation() {
        return locationSource.release();
    }

    /**
     * Reached from onLocationTimeout. It clears the locating flag so the UI stops showing
     * progress, then notifies and shows a toast.
     */
    protected void onLocateFail() {
        releaseLocation();
        ((PositionPage) getControllerModel()).setLocating(false);
        notifyChange("onLocateFail");
        UiUtil.showToast(R.string.location_failed);
    }

    /**
     * showLocation already centres the camera on the new location. When the tag is "MANUAL", a
     * second camera update then centres on the model location while keeping the current map bound.
     */
    protected void onLocateSuccess(Object tag) {
        releaseLocation();
        showLocation();
        if ("MANUAL".equals(tag) && mapFragment != null) {
            final TimedMapPosition s = mapFragment.getMapStatus();
            mapFragment.getModel().setCameraUpdate(
                    new MapUpdate.MapUpdateBuilder().setCenter(((PositionPage) getControllerModel()).getLocation())
                            .setBound(s.getBound()).build());
        }
        notifyChange("onLocateSuccess");
    }

    /**
     * Shows the current location on the map.
     */
    protected void showLocation() {
        final PositionPage model = (PositionPage) getControllerModel();
        if (mapFragment == null) {
            return;
        }

        MapTangramModel timeModel = mapFragment.getModel();

        // update current map mode
        if (UpdatePolicy.DISABLE == model.getMapMode()) {
            return;
        }

        final ProviderLocation location = model.getLocation();
        // With an empty location the overlay is hidden and nothing is announced.
        if (ProviderLocation.isEmpty(location)) {

            timeModel.setLocationMode(MapOverlayFactory.LocationMode.DISABLE);
            return;
        }

        timeModel.setLocationMode(MapOverlayFactory.LocationMode.SHOW);
        timeModel.updateMyLocation(location, null);

        timeModel.setCameraUpdate(
                new MapUpdate.MapUpdateBuilder().setCenter(location).setAnimateDuration(500)
                        .build());

        notifyChange("showLocation");
    }

    @NonNull
    @Override
    public String getPageName() {
        return "PositionViewer";
    }

    /** Location source callback. */
    private class LocationCallback implements LocationSource.LocationSourceCallback {
        @Override
        public void onLocationStart() {
            ((PositionPage) getControllerModel()).setLocating(true);
        }

        @Override
        public void onLocationError() {
            ((PositionPage) getControllerModel()).setLocating(false);
        }

        @Override
        public void onLocationTimeout() {
            onLocateFail();
        }

        @Override
        public void onLocationFound(Object tag, @NonNull ProviderLocation location) {
            ((PositionPage) getControllerModel()).setLocation(location);
            onLocateSuccess(tag);
        }
    }

}
