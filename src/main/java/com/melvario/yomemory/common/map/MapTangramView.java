/*
 * Builds and runs the map part of a MapTangramFragment. It inflates the map layout, places a zoom
 * bar on the right or bottom according to MapConfig, and has the current BaseMapController create
 * the real map view inside it. Model events become layer updates through LayerManager, are
 * forwarded to the controller, and refresh the zoom value and the my-location display. A layer
 * change either updates the current controller or, for another provider, swaps in a new
 * controller, carries over the camera center and zoom, and destroys the old controller shortly
 * afterwards. Several methods share one reentrant write lock, so nested locked calls on the same
 * thread, such as switchMapAdapter into onModelEvent and getMapDelegate, can take it again.
 */
package com.melvario.yomemory.common.map;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.async.task.Cancellable;
import com.baidu.mapapi.map.MapView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.map.layer.base.MapLayerType;
import com.melvario.yomemory.common.map.position.MapButtonLayout;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.map.position.TimedMapPosition;
import com.melvario.yomemory.common.ui.AnimatedFloat;
import com.melvario.yomemory.common.ui.DisplaySize;
import com.melvario.yomemory.common.ui.MapZoomView;
import com.melvario.yomemory.common.ui.RangeChecker;
import com.melvario.yomemory.common.ui.Ranged;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Pair;
import org.melvario.location.ProviderLocation;
import org.melvario.mvc.Model;
import org.melvario.mvc.Named;
import org.melvario.mvc.ViewComponent;
import org.melvario.ui.ShowHideCallback;
import org.melvario.ui.StateHandler;
import org.melvario.ui.TipViewBuilder;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.ThreadMode2;

/**
 * Manages the map view part of {@link MapTangramFragment}:
 * registers the map layers from {@link MapTangramFragment},
 * refreshes layers,
 * redirects map operations to the real android map component,
 * changes the map layer if possible
 */
public class MapTangramView
        extends ViewComponent<MapTangramModel>
        implements Ranged, Named, StateHandler, ShowHideCallback
{

    /**
     * container view that holds the whole {@link #rootView}
     */
    @Nullable
    private ViewGroup mapContainer;

    /**
     * root view of the inflated layout
     */
    @NonNull
    private ViewGroup rootView;

    /**
     * zoom bar sub view
     */
    private ViewGroup zoomBar;

    /**
     * Latest map view made by the adapter; setupMapView hands back the previous one so an adapter
     * swap can remove it later.
     */
    @Nullable
    private View currentMapView;
    /**
     * Not final: switchMapAdapter replaces it when the map provider changes.
     */
    @NonNull
    private BaseMapController mapAdapter;
    /**
     * Created lazily by getMapDelegate from the adapter's renderer, and reset to null in
     * setupMapView so it always matches the current adapter.
     */
    @Nullable
    private OverlayManager mapDelegate;
    /**
     * Kept across adapter swaps; its layers are cleared and filled again from the model.
     */
    @NonNull
    private final LayerManager mapStateController;
    /**
     * Reentrant, so a thread that already holds the write lock can call other locked methods here
     * without blocking itself.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * True once rootView sits inside mapContainer, so later setupMapView calls don't add it again;
     * onDestroyView and the no-view path reset it.
     */
    private boolean mapAttached = false;
    /**
     * Either the default MapZoomView from setupZoomBar or a listener given through
     * setZoomListener.
     */
    private AnimatedFloat zoomListener = null;

    /**
     * set once an external zoom listener was given; the default zoom view is not created afterwards
     */
    private boolean zoomInitialized = false;

    private Cancellable subscription = null;

    /**
     * Creates a UI instance for the specified {@link MapTangramFragment} instance.
     */
    protected MapTangramView(@NonNull MapTangramFragment fragment) {
        super(fragment);
        // The first adapter is chosen by MapFactory for this fragment; the LayerManager is created
        // once here.
        mapAdapter = MapFactory.create(fragment);
        mapStateController = new LayerManager(fragment);
    }

    @Override
    public void onDestroyView() {
        // Layers are reset and the model is marked before the views are removed; clearing
        // mapAttached makes the next setupMapView attach rootView again.
        mapStateController.reset();
        getModel().markViewDestroyed();

        if (this.mapContainer != null) {
            mapContainer.removeAllViews();
        }
        this.mapAttached = false;

        this.mapAdapter.onDestroyView();
    }

    @Override
    public void onShow() {
        mapAdapter.onShow();
    }

    @Override
    public void onHide() {
        mapAdapter.onHide();

        // Cancels only while still active, then drops the reference in both cases.
        if (subscription != null) {
            if (subscription.isActive()) {
                subscription.cancel();
            }
            subscription = null;
        }
    }

    /**
     * Creates, initializes and returns the view hierarchy associated with the UI.
     * <br>
     * <p> Inflates UI resources and initializes UI components.
     */
    @Override
    public ViewGroup createView(
            @NonNull LayoutInflater inflater, ViewGroup container)
    {
        // Returns null and builds nothing when the fragment or its activity is gone.
        final MapTangramFragment fragment = getOwner();
        if (fragment == null) return null;
        final Activity activity = fragment.getActivity();
        if (activity == null) return null;

        // A layout id of -1 means there is no host container, and rootView is only returned to the
        // caller. Otherwise the id is looked up in the given container, and a failed lookup aborts
        // with null.
        if (-1 != fragment.getLayoutId()) {
            mapContainer = (ViewGroup) container.findViewById(fragment.getLayoutId());
            if (mapContainer == null) {
                LogUtil.error(fragment.getName(),
                        "cannot find map container: " + fragment.getLayoutId(), null);
                return null;
            }
        }
        else {
            mapContainer = null;
        }

        // Inflated without a parent; rootView is later added with MATCH_PARENT for both sides.
        this.rootView =
                (ViewGroup) inflater.inflate(R.layout.map_tangram, null);

        final MapButtonLayout layout = MapConfig.getButtonStyleConfig().getButtonLayout();
        if (MapButtonLayout.RIGHT == layout) {
            // right layout, show zoom on right
            this.zoomBar =
                    (ViewGroup) rootView.findViewById(
                            R.id.common_map_view_zoom_bar_right);

            // hide bottom layout
            rootView.findViewById(R.id.common_map_view_zoom_bar_bottom)
                    .setVisibility(View.GONE);
        }
        else {
            // bottom layout, show zoom on bottom
            this.zoomBar =
                    (ViewGroup) rootView.findViewById(
                            R.id.common_map_view_zoom_bar_bottom);

            // hide right layout
            rootView.findViewById(R.id.common_map_view_zoom_bar_right)
                    .setVisibility(View.GONE);
        }

        // Order matters: the zoom bar must exist before setupMapView, and refreshMapPosition needs
        // the overlay manager of the adapter that setupMapView just set up.
        setupZoomBar();

        setupMapView();

        refreshMapPosition();

        return this.rootView;
    }

    private void setupZoomBar() {
        final LayoutInflater inflater = LayoutInflater.from(zoomBar.getContext());

        // The margin is one button size plus two outer spaces; for example a 40 px button and an 8
        // px space give 56 px, cast to int, keeping the zoom bar clear of the buttons beside it.
        final DisplaySize size = MapConfig.getButtonStyleConfig().getButtonSize();
        final float margin = (
                DisplaySize.SMALL == size ?
                        inflater.getContext().getResources()
                                .getDimension(R.dimen.map_button_size_small) :
                        DisplaySize.NORMAL == size ?
                                inflater.getContext().getResources()
                                        .getDimension(R.dimen.map_button_size_normal) :
                                inflater.getContext().getResources()
                                        .getDimension(R.dimen.map_button_size_large)
        ) + inflater.getContext().getResources()
                .getDimension(R.dimen.common_outer_space) * 2;

        final MapButtonLayout layout = MapConfig.getButtonStyleConfig().getButtonLayout();
        final RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) zoomBar.getLayoutParams();

        if (MapButtonLayout.RIGHT == layout) {
            // right layout, show zoom on right, leave room for buttons above and below
            layoutParams.topMargin = layoutParams.bottomMargin = (int) margin;
        }
        else {
            // bottom layout, show zoom on bottom, leave room for buttons left and right
            layoutParams.rightMargin = layoutParams.leftMargin = (int) margin;
        }

        zoomBar.setLayoutParams(layoutParams);

        // Any previous zoom view is removed first; after setZoomListener has run, the bar stays
        // empty because no default view is created.
        zoomBar.removeAllViews();
        if (!zoomInitialized) {
            zoomListener = MapZoomView.create(this, zoomBar);
        }
    }

    private View setupMapView() {
        final View old = currentMapView;
        final ViewGroup mapContainer =
                (ViewGroup) rootView.findViewById(R.id.common_map_view);

        final LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        // The adapter builds its view inside the inner common_map_view container, not inside
        // mapContainer.
        final ViewGroup mapView = mapAdapter.createView(inflater, mapContainer);

        // If the adapter yields no view, a tip view replaces everything in the host container, and
        // mapAttached is cleared so a later successful view attaches rootView again.
        if (null == mapView) {
            // no view
            final View view = TipViewBuilder.createTip(
                    rootView.getContext(), null, null,
                    MapView.class.getSimpleName(), null
            );

            if (this.mapContainer != null) {
                // directly attach to map container
                this.mapAttached = false;
                this.mapContainer.removeAllViews();
                this.mapContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
        else {
            // has a map view
            currentMapView = mapView;

            if (null != old) {
                // shrink old map view
                final ViewGroup.LayoutParams layoutParams = old.getLayoutParams();
                // The old view is shrunk to 1x1 instead of removed; switchMapAdapter removes it
                // later on the main thread, after the new adapter is shown.
                layoutParams.width = 1;
                layoutParams.height = 1;
                old.setLayoutParams(layoutParams);
            }

            mapContainer.addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // The first successful map view puts the whole rootView into the host container
            // exactly once.
            if (this.mapContainer != null && !mapAttached) {
                // not attached to parents
                this.mapAttached = true;
                this.mapContainer.removeAllViews();
                this.mapContainer.addView(rootView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

        // Dropping the overlay manager makes the next getMapDelegate build one from the new
        // adapter's renderer.
        mapDelegate = null;

        return old;
    }

    @Override
    public void restoreState(@NonNull Bundle savedInstanceState) {
        // State is saved and restored only when the current adapter itself implements
        // StateHandler; otherwise nothing happens.
        if (StateHandler.class.isInstance(mapAdapter)) {
            ((StateHandler) mapAdapter).restoreState(savedInstanceState);
        }
    }

    @Override
    public void saveState(@NonNull Bundle outState) {
        if (StateHandler.class.isInstance(mapAdapter)) {
            ((StateHandler) mapAdapter).saveState(outState);
        }
    }

    @Override
    public final void onModelEvent(Model.BaseEvent event) {
        // The event is ignored while there is no activity or the adapter is not initialized, and
        // the model's flags then stay set for a later event.
        if (provideActivity() == null) return;
        final MapTangramModel model = getModel();
        if (!mapAdapter.isInitialized()) return;

        // Layers are fully replaced on a reload request or a layer change. Clear, add or remove
        // changes count only while the model is loadable; every other event only refreshes the
        // existing layers.
        boolean search = false;
        if (model.isReloadRequired()) {
            search = true;
        }
        else if (model.isChanged(MapTangramModel.LAYER_CHANGE_TAG)) {
            search = true;
        }
        else if (model.isLoadable()) {
            if (model.isChanged(MapTangramModel.LAYER_CLEAR_TAG)
                    || model.isChanged(MapTangramModel.LAYER_ADD_TAG)
                    || model.isChanged(MapTangramModel.LAYER_REMOVE_TAG)) {
                search = true;
            }
        }

        if (search) {
            mapStateController.replaceLayers(model.getLayers());
        }
        mapStateController.refresh();
        mapAdapter.handleEvent(event);
        // Passing -1 makes updateZoomLevel look the zoom up from the model or the adapter.
        updateZoomLevel(-1.0f);
        // My-location is pushed to the map only when the model reports a change, and the check
        // consumes that flag.
        if (model.consumeMyLocationChanged()) {
            refreshMapPosition();
        }
        // Flags are cleared last, so the next event sees only the changes made after this one.
        model.clearReloadRequest();
        model.clearChanges();
    }


    private void refreshMapPosition() {
        lock.writeLock().lock();
        try {
            final Activity activity = provideActivity();
            if (activity == null) {
                return;
            }
            // This nested call takes the same write lock again, which the reentrant lock allows;
            // without an overlay manager the location is not updated.
            final OverlayManager mapDelegate = this.getMapDelegate();
            if (mapDelegate == null) {
                return;
            }

            final MapTangramModel model = getModel();

            // The listener mode is set before the location request, so the request runs with the
            // current my-location mode.
            mapDelegate.setEventListener(model.getMyLocationMode());

            // set my location
            final Pair<ProviderLocation, DrawableDescriptor> myLocation =
                    model.getMyLocationData();
            if (myLocation != null) {
                mapDelegate.requestLocation(
                        activity, myLocation.getFirst(), myLocation.getSecond()
                );
            }
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns the layer manager for the managed map instance.
     */
    @NonNull
    public LayerManager getLayerController() {
        return mapStateController;
    }

    /**
     * Returns the overlay manager of the current map, creating it if needed.
     */
    @Nullable
    OverlayManager getMapDelegate() {
        // Returns null when the fragment is gone or the adapter has no renderer yet; a later call
        // tries again, since nothing is cached in that case.
        lock.writeLock().lock();
        try {
            final MapTangramFragment fragment = getOwner();
            if (fragment == null) return null;

            if (mapDelegate == null) {
                final MapOverlayFactory factory = mapAdapter.getRenderer();
                if (factory == null) return null;

                mapDelegate = new OverlayManager(fragment, factory);
            }
            return mapDelegate;
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    public void setZoomListener(@Nullable AnimatedFloat zoomListener) {
        final float zoomLevel;
        // Carries the old listener's value over: an old value of 14 is set on the new listener,
        // while a missing old listener or a value of 0 or less leaves the new one unchanged.
        if (this.zoomListener == null) {
            zoomLevel = -1;
        }
        else {
            zoomLevel = this.zoomListener.getValue();
        }
        // From now on setupZoomBar won't create the default zoom view, even after an adapter swap.
        this.zoomInitialized = true;
        this.zoomListener = zoomListener;
        if (zoomLevel > 0 && this.zoomListener != null) {
            this.zoomListener.setValue(zoomLevel);
        }

        // The built-in zoom bar is emptied and taken out of the root view, because the external
        // listener takes its place.
        if (zoomBar != null) {
            zoomBar.removeAllViews();
            rootView.removeView(this.zoomBar);
        }
    }

    /**
     * @param mapZoomLevel zoom level retrieved from map, a non-positive value means it is looked up
     *                     from the model or the map adapter
     */
    void updateZoomLevel(float mapZoomLevel) {
        // Without a listener the zoom bar's visibility is not touched either.
        if (zoomListener == null) return;

        final MapTangramModel model = getModel();
        if (!model.isZoomControlVisible()) {
            zoomBar.setVisibility(View.GONE);
            return;
        }
        else {
            zoomBar.setVisibility(View.VISIBLE);
        }

        // Sources are tried in order until one is positive: the given value, the model's camera
        // update, the adapter's camera position, then the model's initial status. For example, -1,
        // no update and a camera zoom of 0 fall through to an initial zoom of 12, and if every
        // source is 0 or less nothing is set.
        float initZoom = mapZoomLevel;

        if (initZoom <= 0) {
            final MapUpdate init = model.getCameraUpdate();
            if (init != null) {
                initZoom = init.getZoom();
            }
        }
        if (initZoom <= 0) {
            initZoom = getMapAdapter().getCameraPosition().getZoom();
        }
        if (initZoom <= 0) {
            final MapUpdate init = model.getInitialStatus();
            if (init != null) {
                initZoom = init.getZoom();
            }
        }
        if (initZoom <= 0) {
            return;
        }

        zoomListener.setValue(initZoom);
    }

    @NonNull
    public ViewGroup getRootView() {
        return rootView;
    }

    @NonNull
    public BaseMapController getMapAdapter() {
        return mapAdapter;
    }

    @Override
    @NonNull
    public RangeChecker getScroller() {
        return mapAdapter.getScroller();
    }

    @Override
    @NonNull
    public String getName() {
        return "MapTangramView";
    }

    void changeMapLayer(@NonNull MapLayerType from, @NonNull MapLayerType to) {
        // Same provider and same type: nothing to do. Same provider with another type: only the
        // current adapter is updated. Another provider: a new adapter is built and swapped in.
        if (from.getProvider().equals(to.getProvider())) {
            // same map provider, only need to apply layer update
            if (ObjectUtils.equalsSafe(from.getType(), to.getType())) {
                // no change at all
                return;
            }

            applyLayerUpdate(to);
        }
        else {
            // different map provider, need to switch adapter
            final MapTangramFragment fragment = getOwner();
            if (null == fragment) return;

            switchMapAdapter(MapFactory.create(fragment), from, to);
        }
    }

    private void applyLayerUpdate(@NonNull MapLayerType id) {
        // The layer id is handed to the adapter's setZoomLevel under the write lock, and the zoom
        // bar is then rebuilt.
        lock.writeLock().lock();
        try {
            this.mapAdapter.setZoomLevel(id.getId());
            setupZoomBar();
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    private void switchMapAdapter(
            @NonNull final BaseMapController newMapAdapter,
            @NonNull final MapLayerType oldType,
            @NonNull final MapLayerType newType)
    {
        final MapTangramModel model = getModel();

        this.lock.writeLock().lock();
        try {
            final MapTangramFragment fragment = getOwner();
            if (fragment == null) return;

            // The camera is read from the old adapter before the swap, so the new map opens at the
            // same center.
            final TimedMapPosition current = this.mapAdapter.getCameraPosition();

            final MapUpdate.MapUpdateBuilder builder =
                    new MapUpdate.MapUpdateBuilder()
                            .setCenter(current.getCenter())
                            .setZoom(current.getZoom())
                            .setAnimateDuration(0);

            // zoom levels of Baidu maps are shifted by one against the other providers
            final boolean toBaidu = MapProvider.BAIDU == newType.getProvider();
            final boolean fromBaidu = MapProvider.BAIDU == oldType.getProvider();
            // For example, zoom 15 becomes 16 when switching to Baidu, and Baidu zoom 16 becomes
            // 15 when switching away; other switches keep 15.
            if (toBaidu) {
                builder.setZoom(current.getZoom() + 1.0f);
            }
            else if (fromBaidu) {
                builder.setZoom(current.getZoom() - 1.0f);
            }
            else {
                builder.setZoom(current.getZoom());
            }

            // The carried-over camera is stored as the model's initial status, which the new
            // adapter and updateZoomLevel can then read.
            model.setInitialStatus(builder.build());

            // Layers are cleared before the old adapter is hidden, and are added again once the
            // new adapter is in place.
            this.getLayerController().clear();

            final BaseMapController oldMapAdapter = this.mapAdapter;
            oldMapAdapter.onHide();

            this.mapAdapter = newMapAdapter;

            // setupMapView attaches the new view and returns the old one, which is only shrunk at
            // this point.
            final View previousView = setupMapView();
            this.mapAdapter.onShow();

            // Removing the old view and destroying the old adapter are posted to the main thread
            // with a delay of 1, so they run after the new adapter has been shown.
            UiUtil.runOnThreadDelayed(
                    fragment.getName() + ".changeMapAdapter()", ThreadMode2.MAIN, 1,
                    new Runnable() {
                        @Override
                        public void run() {
                            final ViewGroup mapContainer = (ViewGroup) MapTangramView.this.rootView
                                    .findViewById(R.id.common_map_view);
                            if (previousView != null) {
                                mapContainer.removeView(previousView);
                            }
                            oldMapAdapter.onDestroyView();
                        }
                    }
            );

            // Layers and the location mode are reapplied from the model, so the new adapter shows
            // the same content.
            this.getLayerController().replaceLayers(model.getLayers());
            model.setLocationMode(model.getMyLocationMode());

            this.setupZoomBar();

            // A null event still runs the full refresh path, including layer refresh, zoom update
            // and the adapter's handleEvent.
            this.onModelEvent(null);
        }
        finally {
            this.lock.writeLock().unlock();
        }
    }

    @Override
    public void onViewAttached(@NonNull ViewGroup group) {}

}
