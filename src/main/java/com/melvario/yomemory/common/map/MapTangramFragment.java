/*
 * Hosts the map screen: it builds the map view, optionally installing a cluster strategy from
 * configuration, and the model, and routes map events to listeners that callers register. Callers
 * register through addListener, which files one object under every listener interface it
 * implements, or through putListener with an explicit key. The inner dispatcher receives events,
 * looks up the single listener stored for the event's interface and forwards the call, returning
 * quietly when none is registered. The getters reach into the current content view and return
 * null, or a sentinel position, while no view exists.
 */
package com.melvario.yomemory.common.map;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import com.melvario.yomemory.common.map.layer.StyledLayerItem;
import com.melvario.yomemory.common.map.layer.base.MapLayerType;
import com.melvario.yomemory.common.map.layer.cluster.DefaultClusterManager;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.position.TimedMapPosition;

import org.melvario.location.GeoPoint2;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ViewController;
import org.melvario.mvc.ViewModel;
import org.melvario.ui.ShowHideCallback;
import org.melvario.util.WeakListenerRegistry;

public class MapTangramFragment extends ViewController<MapTangramModel, MapTangramView>
        implements ShowHideCallback {

    /**
     * Marker interface shared by all listener types, so addListener can take any of them and sort
     * them by the sub-interfaces they implement.
     */
    public interface MapListener {
    }

    /**
     * Marker layer item listener
     */
    public interface LayerClickListener
            extends MapListener {

        /**
         *
         * @param markerItem Marker
         * @return If marker click event has been handled
         */
        boolean onLocationUpdate(@NonNull final MarkerLayerItem markerItem);
    }

    public interface LayerLocationListener extends MapListener {
        /**
         * Called with the item whose position is being tracked and its newest location.
         */
        void onLayerLocationUpdate(MarkerLayerItem markerItem, @NonNull GeoPoint2 location);

        void onLocationStart(MarkerLayerItem markerItem);

        void onLayerLocationStop(MarkerLayerItem markerItem, @NonNull GeoPoint2 location);
    }

    public interface LayerItemTapListener
            extends MapListener {

        /**
         *
         * @param layerItem Styled layer item
         * @return If layer item tap event has been handled
         */
        boolean onLayerItemTap(@NonNull final StyledLayerItem layerItem);
    }

    public interface MapStatusListener extends MapListener {
        /**
         * Called with a camera position at which clustering may need to be recomputed.
         */
        void shouldCluster(@NonNull TimedMapPosition position);

        void onMapStatusChange(@NonNull TimedMapPosition position);

        void onMapStatusFinish(@NonNull TimedMapPosition position);
    }

    public interface LocationUpdateListener extends MapListener {
        void onLocationUpdate(@NonNull GeoPoint2 location);
    }

    public interface LocationStartListener extends MapListener {
        void onLocationStart(@NonNull GeoPoint2 location);
    }

    public interface LocationStopListener extends MapListener {
        void onLocationStop(@NonNull GeoPoint2 location);
    }

    public interface TouchListener extends MapListener {
        void onTouchEvent(@NonNull MotionEvent event);
    }

    /**
     * Implements every listener interface so the map can hold one object for all events. Each
     * method fetches the listener registered under its own interface and forwards to it. Methods
     * that report whether an event was handled return false when no listener is registered. The
     * two onLocationUpdate and the two onLocationStart methods are overloads, chosen by argument
     * type: the GeoPoint2 forms serve the location interfaces and the MarkerLayerItem forms serve
     * the layer interfaces.
     */
    public class MapListenerDispatcher implements MapStatusListener, LocationUpdateListener,
            LocationStartListener, LocationStopListener, LayerClickListener, LayerLocationListener,
            LayerItemTapListener, TouchListener {

        /**
         * Keyed by listener interface class, and built with the fragment as its owner. The
         * fragment reaches this field directly from putListener and addListener.
         */
        private final WeakListenerRegistry listenerHolder
                = new WeakListenerRegistry(MapTangramFragment.this);

        @Override
        public void onLocationUpdate(@NonNull GeoPoint2 location) {
            final LocationUpdateListener updateListener
                    = this.listenerHolder.getListener(LocationUpdateListener.class);
            if (updateListener == null) {
                return;
            }
            updateListener.onLocationUpdate(location);
        }

        @Override
        public void onLocationStart(@NonNull GeoPoint2 location) {
            final LocationStartListener listener
                    = this.listenerHolder.getListener(LocationStartListener.class);
            if (listener == null) {
                return;
            }
            listener.onLocationStart(location);
        }

        @Override
        public void onLocationStop(@NonNull GeoPoint2 location) {
            final LocationStopListener listener
                    = this.listenerHolder.getListener(LocationStopListener.class);
            if (listener == null) {
                return;
            }
            listener.onLocationStop(location);
        }

        /**
         * Overload taking a marker item: it serves LayerClickListener, not LocationUpdateListener,
         * and its result tells the caller whether the click was consumed.
         */
        @Override
        public final boolean onLocationUpdate(@NonNull MarkerLayerItem markerItem) {
            final LayerClickListener listener
                    = this.listenerHolder.getListener(LayerClickListener.class);
            if (listener == null) {
                return false;
            }
            return listener.onLocationUpdate(markerItem);
        }

        @Override
        public void onLayerLocationUpdate(MarkerLayerItem layerItem, @NonNull GeoPoint2 location) {
            final LayerLocationListener listener
                    = this.listenerHolder.getListener(LayerLocationListener.class);
            if (listener == null) {
                return;
            }
            listener.onLayerLocationUpdate(layerItem, location);
        }

        @Override
        public void onLayerLocationStop(MarkerLayerItem layerItem, @NonNull GeoPoint2 location) {
            final LayerLocationListener listener
                    = this.listenerHolder.getListener(LayerLocationListener.class);
            if (listener == null) {
                return;
            }
            listener.onLayerLocationStop(layerItem, location);
        }

        /**
         * Marker-item overload, forwarded to LayerLocationListener rather than
         * LocationStartListener.
         */
        @Override
        public void onLocationStart(MarkerLayerItem layerItem) {
            final LayerLocationListener listener
                    = this.listenerHolder.getListener(LayerLocationListener.class);
            if (listener == null) {
                return;
            }
            listener.onLocationStart(layerItem);
        }

        @Override
        public final boolean onLayerItemTap(@NonNull StyledLayerItem layerItem) {
            final LayerItemTapListener listener
                    = this.listenerHolder.getListener(LayerItemTapListener.class);
            if (listener == null) {
                return false;
            }
            return listener.onLayerItemTap(layerItem);
        }

        @Override
        public void onTouchEvent(@NonNull MotionEvent event) {
            final TouchListener listener
                    = this.listenerHolder.getListener(TouchListener.class);
            if (listener == null) {
                return;
            }
            listener.onTouchEvent(event);
        }

        @Override
        public void shouldCluster(@NonNull TimedMapPosition pos) {
            final MapStatusListener listener
                    = this.listenerHolder.getListener(MapStatusListener.class);
            if (listener == null) {
                return;
            }
            listener.shouldCluster(pos);
        }

        @Override
        public void onMapStatusChange(@NonNull TimedMapPosition pos) {
            final MapStatusListener listener
                    = this.listenerHolder.getListener(MapStatusListener.class);
            if (listener == null) {
                return;
            }
            listener.onMapStatusChange(pos);
        }

        @Override
        public void onMapStatusFinish(@NonNull TimedMapPosition pos) {
            // The zoom display is updated before the listener lookup, so it follows the camera
            // even when no status listener is registered.
            final MapTangramView view = MapTangramFragment.this.getContentView();
            if (view != null) {
                view.updateZoomLevel(pos.getZoom());
            }
            final MapStatusListener listener
                    = this.listenerHolder.getListener(MapStatusListener.class);
            if (listener == null) {
                return;
            }
            listener.onMapStatusFinish(pos);
        }
    }

    /**
     * Created with the fragment, and holds the only listener registry that the methods below write
     * to.
     */
    private final MapListenerDispatcher dispatcher = new MapListenerDispatcher();

    @Override
    public MapTangramView createMvcView() {
        return newPresenter();
    }

    @NonNull
    @Override
    protected MapTangramModel createModel() {
        return newModel();
    }

    public MapTangramFragment(@NonNull final FragmentController<?, ?> controller,
            final int layoutId) {
        super(controller, layoutId);
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    protected MapTangramModel newModel() {
        return new MapTangramModel();
    }

    /**
     * Builds a fresh view bound to this fragment. When the clusterEnabled setting is on, the
     * view's layer controller gets a DefaultClusterManager as its strategy; otherwise the
     * controller is left as the view made it.
     */
    public MapTangramView newPresenter() {
        MapTangramView view = new MapTangramView(this);
        if (MapConfig.getSetting(MapConfig.clusterEnabled)) {
            DefaultClusterManager clusterManager = new DefaultClusterManager(this);
            view.getLayerController().setStrategy(clusterManager);

        }
        return view;
    }

    @Override
    public void onShow() {
        // The view is used without a null check, so this needs the content view to exist when the
        // fragment is shown. The same holds in onHide.
        @NonNull MapTangramView view = getContentView();
        view.onShow();
    }

    @Override
    public void onHide() {
        @NonNull MapTangramView view = getContentView();
        view.onHide();
    }

    /**
     * Stores the listener under any key the caller picks, skipping the interface checks that
     * addListener does; getListener finds it only if the key is one of the interfaces the
     * dispatcher queries.
     */
    public <L> void putListener(Class<L> key, L listener) {
        this.dispatcher.listenerHolder.setListener(key, listener);
    }

    /**
     * A null argument is ignored. Each check is independent, so an object implementing, say,
     * MapStatusListener and TouchListener is stored under both keys and receives both kinds of
     * event. A MapListener that implements none of the sub-interfaces is stored nowhere.
     */
    public void addListener(MapListener mapListener) {
        if (mapListener == null) {
            return;
        }
        if (LayerClickListener.class.isInstance(mapListener)) {
            this.dispatcher.listenerHolder.setListener(LayerClickListener.class,
                    (LayerClickListener) mapListener);
        }
        if (LayerLocationListener.class.isInstance(mapListener)) {
            this.dispatcher.listenerHolder.setListener(LayerLocationListener.class,
                    (LayerLocationListener) mapListener);
        }
        if (LayerItemTapListener.class.isInstance(mapListener)) {
            this.dispatcher.listenerHolder.setListener(LayerItemTapListener.class,
                    (LayerItemTapListener) mapListener);
        }
        if (MapStatusListener.class.isInstance(mapListener)) {
            this.dispatcher.listenerHolder.setListener(MapStatusListener.class,
                    (MapStatusListener) mapListener);
        }
        if (LocationUpdateListener.class.isInstance(mapListener)) {
            this.dispatcher.listenerHolder.setListener(LocationUpdateListener.class,
                    (LocationUpdateListener) mapListener);
        }
        if (LocationStartListener.class.isInstance(mapListener)) {
            this.dispatcher.listenerHolder.setListener(LocationStartListener.class,
                    (LocationStartListener) mapListener);
        }
        if (LocationStopListener.class.isInstance(mapListener)) {
            this.dispatcher.listenerHolder.setListener(LocationStopListener.class,
                    (LocationStopListener) mapListener);
        }
        if (TouchListener.class.isInstance(mapListener)) {
            this.dispatcher.listenerHolder.setListener(TouchListener.class,
                    (TouchListener) mapListener);
        }
    }

    /**
     * Package-private, and always the same dispatcher instance, so map components in this package
     * can feed events into it.
     */
    @NonNull
    MapListenerDispatcher getListenerDispatcher() {
        return this.dispatcher;
    }

    @Nullable
    public MapProjection getTangramMap() {
        final MapTangramView view = getContentView();
        if (view == null) {
            return null;
        }
        return view.getMapAdapter().getLayerRegistry();
    }

    /**
     * Returns the adapter's renderer, or null while there is no content view; it carries no
     * nullability annotation, but callers must still check.
     */
    MapOverlayFactory<?, ?> getLocationProvider() {
        final MapTangramView view = getContentView();
        if (view == null) {
            return null;
        }
        return view.getMapAdapter().getRenderer();
    }

    @NonNull
    public TimedMapPosition getMapStatus() {
        final MapTangramView view = getContentView();
        if (view == null) {
            return TimedMapPosition.NULL;
        }
        return view.getMapAdapter().getCameraPosition();
    }

    /**
     * Redraws the map from the model. Does nothing while there is no view.
     */
    public void refreshMap() {
        final MapTangramView view = getContentView();
        if (view != null) {
            view.onModelEvent(null);
        }
    }

    /**
     * The old type is read before the model is overwritten so the view can switch from the old
     * layer to the new one. The model is updated even when there is no view.
     */
    public void updateBaseMapType() {
        final MapTangramModel model = getModel();
        final MapLayerType baseMapTypeOld = model.getBaseMapType();
        final MapLayerType baseMapTypeNew
                = MapConfig.getLayerConfig().getMapType();
        model.setBaseMapType(baseMapTypeNew);
        final MapTangramView view = getContentView();
        if (view != null) {
            view.changeMapLayer(baseMapTypeOld, baseMapTypeNew);
        }
    }

    @NonNull
    @Override
    public String getName() {
        // Fixed name for this controller, independent of the instance.
        return "MapTangram";
    }
}
