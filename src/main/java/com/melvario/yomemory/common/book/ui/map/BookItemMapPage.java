/*
 * Abstract map page that draws book items, routes and tracks of the selected books on a map
 * fragment and can show the user's location. createPlugins creates the map fragment; loadData and
 * startLocation handle location permission and locating through a LocationSource. loadRoutes and
 * loadTracks read per-book track data into the model. buildMapLayers and releaseView then turn
 * that data into map layers under mapLock. Route and track visibility is driven by two
 * SelectionFilter objects that fillRouteData and fillTrackData refill from the pick state, while a
 * MapBoundBuilder collects the points used to frame the map. Filter changes from the drawer
 * rebuild render data on a background thread.
 */
package com.melvario.yomemory.common.book.ui.map;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.LongSparseArray;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.gps.RouteDataTableManager;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.gps.TrackDataTableManager;
import com.melvario.yomemory.common.book.ui.BookItemSetPage;
import com.melvario.yomemory.common.book.ui.LayerActionHelper;
import com.melvario.yomemory.common.book.ui.filter.BookSelection;
import com.melvario.yomemory.common.book.ui.filter.PickHost;
import com.melvario.yomemory.common.book.ui.filter.PickRefresher;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.map.LocationSource;
import com.melvario.yomemory.common.map.MapJumper;
import com.melvario.yomemory.common.map.MapOverlayFactory;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.UpdatePolicy;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.ItemFilter.SelectionFilter;
import com.melvario.yomemory.common.map.layer.LayerBase;
import com.melvario.yomemory.common.map.layer.RouteLayer;
import com.melvario.yomemory.common.map.layer.TrackLayer;
import com.melvario.yomemory.common.map.layer.marker.BookItemMarker;
import com.melvario.yomemory.common.map.layer.marker.ItemMarker;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.layer.marker.PhotoMarkerItem;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.marker.CachedRenderer;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.ui.Ranged;
import com.melvario.yomemory.common.ui.RangeChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.db.ClosedDatabaseException;
import org.melvario.location.GeoPoint2;
import org.melvario.location.Position2D;
import org.melvario.location.Position3D;
import org.melvario.location.PositionAddon;
import org.melvario.location.ProviderLocation;
import org.melvario.mvc.Model;
import org.melvario.mvc.ViewController;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject;
import org.melvario.model.YoClass;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ThreadMode2;
import org.melvario.ui.PermissionHelper;
import org.melvario.ui.UiUtil;

/**
 * Subclasses supply the item-marker side (createRenderData, buildMarkerLayers, createMarkerItems,
 * fillMarkerData); this class owns location, routes, tracks and the layer lifecycle.
 */
@SuppressWarnings("UnusedParameters")
public abstract class BookItemMapPage
        <
                T extends MutableObject.MutableObjectHolder,
                F extends MapPageOptions,
                M extends BaseMapPage<T, F>,
                V extends MapDrawerPage<T, F, M>
                >
        extends BookItemSetPage<T, F, M, V>
        implements PickHost, Ranged {

    /**
     * Only the write lock is taken in the shown code, so concurrent startLocation calls run one at
     * a time.
     */
    private final ReadWriteLock locationLock = new ReentrantReadWriteLock();
    private final FilterChangeListener filterListener;
    private final SelectionFilter routeFilter = new SelectionFilter();
    private final SelectionFilter trackFilter = new SelectionFilter();
    /**
     * Holds the page only through a WeakReference, so the map fragment's listener does not keep
     * the page reachable.
     */
    private final WeakPageTapListener<? extends BookItemMapPage> pageListener;
    private MapTangramFragment mapBox;
    /**
     * Guards mapData and layer building. releaseView holds the write lock while calling
     * buildMapLayers, which locks it again; this works because ReentrantReadWriteLock lets the
     * owning thread re-enter the write lock.
     */
    private final ReadWriteLock mapLock = new ReentrantReadWriteLock();
    /**
     * Null until buildMapLayers first gets past its tangram-model check; once set, releaseView
     * refills filters instead of rebuilding layers.
     */
    @Nullable
    private MapBound.MapBoundBuilder mapData = null;
    private EntityLayer.NoClusterLayer markerLayer;
    private EntityLayer<RouteLayer> routeLayer;
    private EntityLayer<TrackLayer> trackLayer;
    /**
     * Cleared by the first applyMapBound call, so the initial camera bound is applied at most
     * once.
     */
    private boolean needCenter = true;
    /**
     * Locating results come back through LocationListener2, which updates the model and calls
     * onLocateSucceeded or onLocateFailed.
     */
    private LocationSource locator = new LocationSource(new LocationListener2());
    private PermissionHelper permissionHelper = new PermissionHelper(this);

    /**
     * The listeners are created here so they exist before createPlugins registers pageListener on
     * the fragment.
     */
    public BookItemMapPage() {
        super();
        this.filterListener = new FilterChangeListener();
        this.pageListener = new WeakPageTapListener<>(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    protected final List<ViewController<?, ?>> createPlugins() {
        // The map fragment is appended after the parent's plugins, and the tap listener is
        // attached before the list is handed back.
        final List<ViewController<?, ?>> list = super.createPlugins();
        // mapBox is null until this runs, and getMapBox returns null until then.
        mapBox = new MapTangramFragment(this, R.id.map_common_map_box);
        mapBox.addListener(pageListener);
        list.add(mapBox);
        return list;
    }

    /**
     * The location overlay is refreshed first. The map view is filled only when the model has
     * already loaded normally; the "onViewCreated" change is signalled only in that case.
     */
    @Override
    public void onContentReady() {
        super.onContentReady();
        updateLocationDisplay();
        final M mapPage = getModel();
        if (Model.LoadState.NORMAL == mapPage.getStatus()) {
            releaseView();
            notifyChange("onViewCreated");
        }
    }

    @Override
    protected boolean handleBackPress() {
        return getControllerView().closeDrawer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The locator is released before the location overlay is disabled. The mapBox check covers
        // a page destroyed before createPlugins ran.
        releaseLocator();
        if (mapBox != null) {
            mapBox.getModel().setLocationMode(MapOverlayFactory.LocationMode.DISABLE);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        final PermissionHelper.PermissionResult result = permissionHelper.onRequestPermissionsResult(requestCode,
                permissions, grantResults);
        // Request code 1 is the one startLocation passes to requestPermissions. Results for other
        // codes are handed to the helper but otherwise ignored.
        if (requestCode == 1) {
            // If either location permission is granted, data is reloaded so loadData can start
            // locating again. On denial, only FORCE mode turns the page into a local load failure;
            // the toast is shown in every denial case.
            if (result.anyGranted()) {
                loadDataAsync("onRequestPermissionsResult()");
            } else {
                final M mapPage = getModel();
                if (UpdatePolicy.FORCE == mapPage.getLocateMode()) {
                    mapPage.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                    notifyChange("onRequestPermissionsFailed");
                }
                UiUtil.showToast(R.string.location_permission_not_granted);
            }
        }
    }

    @Nullable
    public final MapTangramFragment getMapBox() {
        return mapBox;
    }

    /**
     * get data source for scroll bar.
     *
     * @return data source
     */
    @Override
    @NonNull
    public RangeChecker getScroller() {
        // Uses mapBox without a null check, so this relies on createPlugins having run.
        return mapBox.getContentView().getScroller();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadData() {
        // Only AUTO mode locates here. A usable cached location from the locator is stored first.
        // A non-empty model location goes straight to the success path; otherwise a fresh request
        // starts unless one is already running.
        final M mapPage = getModel();
        if (UpdatePolicy.AUTO == mapPage.getLocateMode()) {
            if (ProviderLocation.isUnusable(mapPage.getLocation())) {// only used for UpdatePolicy==AUTO
                // With isNew false, startLocation returns the locator's existing location or null.
                // It also returns null when permission is missing, in which case nothing is
                // stored.
                ProviderLocation cache = startLocation("INIT", false);
                if (cache != null && !ProviderLocation.isUnusable(cache)) {
                    mapPage.setLocation(cache);
                }
            }
            if (!ProviderLocation.isEmpty((GeoPoint2) mapPage.getLocation())) {
                onLocateSucceeded("INIT");
            } else if (!mapPage.isLocating()) {
                startLocation("INIT", true);
            }
        }
        // The loader mark is set in every mode, including when no locating happened.
        getLoader().mark("beginLocation");
    }

    /**
     * load all routes from database.
     */
    public void loadRoutes() {
        // Each book in the current selection is opened and its route data built into the model. A
        // book that fails to open is logged and skipped. Any other exception marks the page
        // LOAD_FAILED_LOCAL and stops the loop: with books A, B, C, a failure on B leaves C
        // without routes.
        final M mapPage = getModel();
        final BookSelection bookSet = mapPage.getPickState().getSelection();
        for (final EncryptedBook book : bookSet.getBooksById().values()) {
            try {
                final BookAccessor access = BookFactory.getBookContext(book);
                if (4 > access.getStore().getOwner().getId()) {
                    // skip books of older formats
                    continue;
                }
                // The buildTrack arguments are identical to those in loadTracks, so routes and
                // tracks are built alike.
                final TrackData track = access.getBookConfig()
                        .getTable(RouteDataTableManager.class)
                        .buildTrack(false, 1000f, 0L, Long.MAX_VALUE);
                mapPage.addRoute(book, track);
            } catch (BookException | ClosedDatabaseException e) {
                //error open book
                LogUtil.error(getPageName(), "open book failed: " + book, e);
            } catch (Exception e) {
                LogUtil.error(getPageName(), "load route failed: " + book, e);
                mapPage.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                break;
            }
        }
    }

    /**
     * load tracks from database.
     */
    public void loadTracks() {
        // Same flow as loadRoutes but without the owner-id check, so books of every format are
        // read. A generic failure still ends the loop and marks the load failed.
        final M mapPage = getModel();
        final BookSelection bookSet = mapPage.getPickState().getSelection();
        for (final EncryptedBook book : bookSet.getBooksById().values()) {
            try {
                final BookAccessor access = BookFactory.getBookContext(book);
                final TrackData track = access.getBookConfig()
                        .getTable(TrackDataTableManager.class)
                        .buildTrack(false, 1000f, 0L, Long.MAX_VALUE);
                mapPage.addTrack(book, track);
            } catch (BookException | ClosedDatabaseException e) {
                //error open book
                LogUtil.error(getPageName(), "open book failed: " + book, e);
            } catch (Exception e) {
                LogUtil.error(getPageName(), "load track failed: " + book, e);
                mapPage.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                break;
            }
        }
    }

    /**
     * Returns a location only when the locator already has one; otherwise the result arrives later
     * through LocationListener2. On Android M and newer without location permission, it always
     * returns null. In FORCE mode, when lacksLocationPermission also holds, it sets a failed state
     * with a message and icon. When lacksLocationPermission is false, it notifies a change and
     * requests permission with code 1.
     */
    @Nullable
    public ProviderLocation startLocation(final Object key,
                                          final boolean isNew) {
        locationLock.writeLock().lock();
        try {
            final M mapPage = getModel();
            //
            // check permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !MapJumper.hasLocationPermission(getContext())) {
                if (mapPage.getLocateMode() == UpdatePolicy.FORCE
                        && MapJumper.lacksLocationPermission(getContext())) {
                    mapPage.setState(Model.LoadState.LOAD_FAILED_LOCAL,
                            Message2.ofResId(R.string.location_permission_need_title),
                            Message2.ofResId(R.string.location_permission_need_msg),
                            DrawableDescriptor.create(R.drawable.app_block));
                    notifyChange("beginLocation().requestPermissions");
                    return null;
                }
                if (!MapJumper.lacksLocationPermission(getContext())) {
                    notifyChange("beginLocation().requestPermissions");
                    // Code 1 must match the check in onRequestPermissionsResult, or the grant will
                    // not trigger a reload.
                    permissionHelper.requestPermissions(1,
                            new String[]{"android.permission.ACCESS_FINE_LOCATION",
                                    "android.permission.ACCESS_COARSE_LOCATION"});
                }
                return null;
            }
            //
            // do locate
            final ProviderLocation location = locator.requestLocation(this, isNew, key);
            // A non-null result is stored in the model at once. A null result only signals
            // "beginLocation" and waits for the callback.
            if (location != null) {//already found location
                mapPage.setLocation(location);
                return location;
            }
            notifyChange("beginLocation");
            //
            // location not found yet
            return null;
        } finally {
            // Unlocking in finally covers the early permission returns as well as a normal return.
            locationLock.writeLock().unlock();
        }
    }

    /**
     * Stops updates without releasing the locator, unlike releaseLocator.
     */
    protected void pauseLocating() {
        locator.stopUpdates();
    }

    private boolean releaseLocator() {
        return locator.release();
    }

    /**
     * Reached from onLocationTimeout. The locator is released and the locating flag cleared before
     * the change is signalled and the toast shown.
     */
    protected void onLocateFailed() {
        releaseLocator();
        getModel().setLocating(false);
        notifyChange("onLocateFail");
        UiUtil.showToast(R.string.location_failed);
    }

    /**
     * The key is not used. Called both from loadData when a location is already known and from
     * onLocationFound after the model location is set.
     */
    protected void onLocateSucceeded(final Object key) {
        releaseLocator();
        updateLocationDisplay();
        notifyChange("onLocateSuccess");
    }

    /**
     * Does nothing before the map fragment exists, and leaves the overlay untouched in DISABLE
     * mode. An unusable location hides the overlay; a usable one shows it and moves it to the
     * location.
     */
    protected void updateLocationDisplay() {
        final M mapPage = getModel();
        final MapTangramFragment tangram = getMapBox();
        if (tangram == null) {
            return;
        }
        final MapTangramModel tm = tangram.getModel();
        if (UpdatePolicy.DISABLE != mapPage.getLocateMode()) {
            final ProviderLocation location = mapPage.getLocation();
            if (ProviderLocation.isUnusable(location)) {
                tm.setLocationMode(MapOverlayFactory.LocationMode.DISABLE);
                return;
            }
            tm.setLocationMode(MapOverlayFactory.LocationMode.SHOW);
            tm.updateMyLocation(location, null);
        }
    }

    /**
     * Returns the cached builder unless recreate is set. Otherwise it clears the map's layers and
     * adds, in order, the marker layer, the route layer with routeFilter, and the track layer with
     * trackFilter. The subclass marker layers go last, and the loader marks each stage. Once a new
     * builder is assigned, mapData stays non-null even if a later step returns null.
     */
    @SuppressWarnings("Duplicates")
    @Nullable
    public final MapBound.MapBoundBuilder buildMapLayers(final boolean recreate) {
        getLoader().start("initLayer");
        mapLock.writeLock().lock();
        try {
            if (mapData != null && !recreate) {
                return mapData;
            }
            final M mapPage = getModel();
            final MapTangramModel tangramModel = mapBox == null ? null : mapBox.getModel();
            if (tangramModel == null) {
                return null;
            }
            mapData = new MapBound.MapBoundBuilder();
            // Old layers are removed before rebuilding so repeated builds do not stack duplicate
            // layers.
            tangramModel.clearLayers();
            //
            // process
            try {
                if (getHostActivity() == null) {
                    return null;
                }
                if (getMapBox() == null) {
                    return null;
                }
                //
                // basic marker layer
                markerLayer = buildMarkerLayer(mapData);
                tangramModel.setLayers(markerLayer);
                getLoader().mark("buildAlwaysLayer");
                //
                // build route
                routeLayer = updateVisibility(false);
                routeLayer.setFilters(routeFilter);
                tangramModel.setLayers(routeLayer);
                fillRouteData(mapData);
                getLoader().mark("buildRouteLayer");
                //
                // build track
                trackLayer = buildTrackLayer(false);
                trackLayer.setFilters(trackFilter);
                tangramModel.setLayers(trackLayer);
                fillTrackData(mapData);
                getLoader().mark("buildTrackLayer");
                //
                // build layer data
                final List<EntityLayer<BookItemMarker>> layers = buildMarkerLayers(mapData);
                // Subclass layers replace existing layers only when the list is non-empty, so an
                // empty or null result leaves the route and track layers alone.
                if (!CollectionUtils.isEmpty(layers)) {
                    tangramModel.replaceLayers(CollectionUtils.copyAs(layers, LayerBase.class));
                }
                return mapData;
            } catch (Exception e) {
                LogUtil.error(getPageName(), "init map failed", e);
                mapPage.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                return null;
            }
        } finally {
            mapLock.writeLock().unlock();
            getLoader().stop("initLayer");
        }
    }

    /**
     * Returns null unless the model has loaded normally. On the first call it builds all layers.
     * Later calls refill the filters through fillShowData and mark a layer change. A builder from
     * this call is returned only when its bound is usable; otherwise mapData is returned. The
     * selection's changed flag is reset in finally, even on failure.
     */
    public MapBound.MapBoundBuilder releaseView() {
        final M mapPage = getModel();
        if (Model.LoadState.NORMAL != mapPage.getStatus()) {
            return null;
        }
        mapLock.writeLock().lock();
        try {
            MapBound.MapBoundBuilder boundBuilder = null;
            if (mapData == null) {
                boundBuilder = buildMapLayers(false);
                notifyChange("fillMapTangram");
            } else {
                boundBuilder = fillShowData();
                // mapBox is non-null here, because mapData is assigned only after buildMapLayers
                // has found a tangram model on mapBox.
                mapBox.getModel().markLayerChange();
            }
            // A builder from this call is returned only when its bound is usable;
            // otherwise mapData is returned.
            if (boundBuilder != null && !MapBound.isUnusable(boundBuilder.build())) {
                return boundBuilder;
            }
            return mapData;
        } catch (Exception e) {
            LogUtil.error(getPageName(), "init map failed", e);
            mapPage.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            notifyChange("fillMapTangram");
            return null;
        } finally {
            mapLock.writeLock().unlock();
            mapPage.getPickState().getSelection().resetChanged();
        }
    }

    /**
     * Only the first call sets the map's initial status to the bound, with a zero animation
     * duration. needCenter is cleared even when boundBuilder is null, so a null first bound means
     * no centering later. The builder is returned unchanged.
     */
    protected MapBound.MapBoundBuilder applyMapBound(final MapBound.MapBoundBuilder boundBuilder) {
        final MapTangramFragment tangram = getMapBox();
        if (tangram == null) {
            return null;
        }
        final MapTangramModel tm = tangram.getModel();
        // center the map only once
        if (needCenter) {
            needCenter = false;
            if (boundBuilder != null) {
                tm.setInitialStatus(new MapUpdate.MapUpdateBuilder()
                                .setBound(boundBuilder.build())
                                .setAnimateDuration(0)
                                .build()
                );
            }
        }
        return boundBuilder;
    }
    
    /**
     * build map tangram render layer
     *
     * @param boundBuilder to receive map bound
     * @return always layer
     */
    private EntityLayer.NoClusterLayer buildMarkerLayer(final MapBound.MapBoundBuilder boundBuilder) {
        // The model's layer items become one non-clustered layer, and the bound is widened to
        // include them. The markerLayer field is set here as well as by the caller.
        final List<MarkerLayerItem> items = getModel().getLayerItems();
        markerLayer = EntityLayer.createNoClusterLayer(items);
        boundBuilder.includeLayers(items);
        return markerLayer;
    }

    /**
     * build route layer
     */
    private EntityLayer<RouteLayer> updateVisibility(final boolean recreate) {
        final M mapPage = getModel();
        final List<RouteLayer> layers = new ArrayList<>();
        for (Map.Entry<EncryptedBook, List<TrackData>> entry
                : mapPage.getRoutes().entrySet()) {
            final EncryptedBook book = entry.getKey();
            for (TrackData track : entry.getValue()) {
                if (track.length < 2) {
                    continue;
                }
                RouteLayer routeLayer = mapPage.getRouteItem(book, track);
                if (recreate || routeLayer == null) {
                    routeLayer = new RouteLayer(track);
                    mapPage.setRouteItem(book, track, routeLayer);
                }
                layers.add(routeLayer);
            }
        }
        return EntityLayer.createPolylineLayer(layers);
    }

    /**
     * Mirrors updateVisibility for tracks: points under two are skipped and TrackLayer objects are
     * cached in the model, being replaced when recreate is set.
     */
    private EntityLayer<TrackLayer> buildTrackLayer(final boolean recreate) {
        final M mapPage = getModel();
        final List<TrackLayer> layers = new ArrayList<>();
        for (Map.Entry<EncryptedBook, List<TrackData>> entry
                : mapPage.getTracks().entrySet()) {
            final EncryptedBook book = entry.getKey();
            for (TrackData track : entry.getValue()) {
                if (track.length < 2) {
                    continue;
                }
                TrackLayer trackLayer = mapPage.getTrackItem(book, track);
                if (recreate || trackLayer == null) {
                    trackLayer = new TrackLayer(track);
                    mapPage.setTrackItem(book, track, trackLayer);
                }
                layers.add(trackLayer);
            }
        }
        return EntityLayer.createPolylineLayer(layers);
    }

    /**
     * Returns an empty map when the host activity is gone, the model is not NORMAL, the map
     * fragment is missing or there are no items. Otherwise it groups one marker per positioned
     * object under its book and widens the bound by each marker position when a builder is given.
     */
    @NonNull
    protected Map<EncryptedBook, List<BookItemMarker>> buildMarkerItems(
            @Nullable final MapBound.MapBoundBuilder boundBuilder,
            @Nullable final Map<EncryptedBook, List<DynamicObject>> items) {
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return Collections.emptyMap();
        }
        final M mapPage = getModel();
        if (Model.LoadState.NORMAL != mapPage.getStatus()) {
            return Collections.emptyMap();
        }
        if (getMapBox() == null) {
            return Collections.emptyMap();
        }
        if (CollectionUtils.isEmpty(items)) {
            return Collections.emptyMap();
        }
        //noinspection unchecked
        final Map<EncryptedBook, List<BookItemMarker>> result = new HashMap();
        // Accessors are cached by book sequence so each book is opened once per call.
        final LongSparseArray<BookAccessor> accessors = new LongSparseArray<>();
        for (final Map.Entry<EncryptedBook, List<DynamicObject>> entry : items.entrySet()) {
            final EncryptedBook book = entry.getKey();
            //get Book Accessor
            BookAccessor accessor = accessors.get(book.getSequence());
            if (accessor == null) {
                try {
                    accessor = BookFactory.getBookContext(book);
                    accessors.put(book.getSequence(), accessor);
                } catch (Exception e) {
                    // A book whose accessor cannot be created is skipped with all its objects, and
                    // nothing is logged.
                    continue;
                }
            }
            //
            //add all object on it
            for (DynamicObject object : entry.getValue()) {
                final ItemMarker marker = createMarker(activity, accessor, mapPage, book, object);
                if (marker == null) {
                    continue;
                }
                //build showing position.
                if (boundBuilder != null) {
                    boundBuilder.expand(marker.getPosition());
                }
                //add to return
                CollectionUtils.putItem(result, book, marker);
            }
        }
        return result;
    }
    
    /**
     * Markers are cached in the model per book and object. ItemMarker.NULL records that an object
     * has no marker, so later calls return null without redoing the work. For example, an entity
     * without a "Position" addon gets NULL stored on the first call and is rejected at the first
     * check afterwards. NULL is also stored for an empty parsed position and for an entity with no
     * marker renderer.
     */
    @SuppressWarnings("Duplicates")
    @Nullable
    private ItemMarker createMarker(@NonNull final Activity activity,
                                    final @NonNull BookAccessor accessor,
                                    final @NonNull M mapPage,
                                    final @NonNull EncryptedBook book,
                                    final @NonNull DynamicObject object) {
        // build marker
        ItemMarker marker = mapPage.getYoMarker(book, object);
        if (ItemMarker.NULL == marker) {
            return null;
        }
        if (marker == null) {
            final YoClass ec = object.getObject().getEntity();
            final PositionAddon p = (PositionAddon) ec.findAddon("Position");
            if (p == null) {// no position
                mapPage.setYoMarker(book, object, ItemMarker.NULL);
                return null;
            }
            // get current position
            final Position3D position = p.parse(object);
            if (Position2D.isEmpty(position)) {// no active position
                mapPage.setYoMarker(book, object, ItemMarker.NULL);
                return null;
            }
            CachedRenderer renderer = accessor.getCache()
                    .findRendererFor(RendererType.MARKER, ec);
            if (renderer == null) {
                mapPage.setYoMarker(book, object, ItemMarker.NULL);
                return null;
            }
            // The icon is built once here and kept inside the cached marker. A cached marker is
            // reused as is, even if the object's position changes later.
            final DrawableDescriptor icon = renderer.buildMarker(activity, accessor, object, null, null);
            marker = new ItemMarker(book, object, position, icon, true);
            mapPage.setYoMarker(book, object, marker);
        }
        return marker;
    }

    /**
     * Photos with a cached marker are always used; others are used only with a usable source. Each
     * accepted marker widens the bound when a builder is given.
     */
    @NonNull
    protected Map<EncryptedBook, List<BookItemMarker>> buildTrackItems(
            @Nullable final MapBound.MapBoundBuilder boundBuilder,
            @Nullable final Map<EncryptedBook, List<PhotoBookItem>> items) {
        if (CollectionUtils.isEmpty(items)) {
            return Collections.emptyMap();
        }
        //noinspection unchecked
        final Map<EncryptedBook, List<BookItemMarker>> result = new HashMap();
        //
        //add all object on it
        final M mapPage = getModel();
        for (final Map.Entry<EncryptedBook, List<PhotoBookItem>> entry : items.entrySet()) {
            final EncryptedBook book = entry.getKey();
            for (PhotoBookItem photo : entry.getValue()) {
                PhotoMarkerItem marker = mapPage.getPhotoMarker(book, photo);
                if (marker == null) {
                    // Only photos with a cached marker or a usable source get a
                    // marker. New markers are not stored back in the model.
                    if (ProviderLocation.isUnusable(photo.getSource())) {
                        continue;
                    }
                    marker = new PhotoMarkerItem(book, photo, true);
                }
                //build showing position.
                if (boundBuilder != null) {
                    boundBuilder.expand(marker.getPosition());
                }
                //add to return
                CollectionUtils.putItem(result, book, marker);
            }
        }
        return result;
    }

    /**
     * Refills the overlay for the given type, then asks the map to refresh on the UI thread.
     * Without a map nothing happens; without a host activity the filter is refilled but no refresh
     * is posted.
     */
    protected void collectPagesForState(@NonNull final ObjectType type) {
        final MapTangramFragment tg = getMapBox();
        if (tg == null) {
            return;
        }
        clearOverlay(type);
        final Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tg.refreshMap();
            }
        });
    }

    /**
     * Passing a null builder resets and refills the route or track filter from the current pick
     * state without touching any bound. Other object types are ignored.
     */
    protected void clearOverlay(@NonNull final ObjectType type) {
        if (ObjectType.ROUTE == type) {
            fillRouteData((MapBound.MapBoundBuilder) null);
        } else if (ObjectType.TRACK == type) {
            fillTrackData((MapBound.MapBoundBuilder) null);
        }
    }

    /**
     * A tap is consumed when openBookLayer reports it handled the item.
     */
    protected boolean onMarkerClicked(@NonNull final MarkerLayerItem item) {
        return LayerActionHelper.getInstance().openBookLayer(this, item);
    }

    @NonNull
    public PickRefresher getFilterListener() {
        return filterListener;
    }

    /**
     * The filter is cleared first, so switching route display off hides every route. Only routes
     * of selected books with at least two points are accepted. Each adds its first and last point
     * to the bound, and also its middle point when longer than two: length 5 adds indices 0, 4 and
     * 2, while length 2 adds 0 and 1. Returns true when any route is accepted.
     */
    private boolean fillRouteData(@Nullable final MapBound.MapBoundBuilder boundBuilder) {
        final M mapPage = getModel();
        //
        // clear filter freshly
        routeFilter.clear();
        //
        // if routes turn off (the drawer's route box)
        if (!mapPage.getPickState().isLabelsShown()) {
            return false;
        }
        //
        // fill routes of selected books
        final BookSelection bookSet = mapPage.getPickState().getSelection();
        final List<RouteLayer> items = new ArrayList<>();
        for (Map.Entry<EncryptedBook, List<TrackData>> entry : mapPage.getRoutes().entrySet()) {
            final EncryptedBook book = entry.getKey();
            if (!bookSet.isSelected(book.getSequence())) {
                continue;// not selected book
            }
            for (TrackData track : entry.getValue()) {
                if (track.length < 2) {
                    continue;
                }
                // getRouteItem returns what updateVisibility cached, so the route layer must be
                // built before this runs.
                items.add(mapPage.getRouteItem(book, track));
                if (boundBuilder != null) {
                    boundBuilder.includeLonLat(
                            track.getLongitude(0), track.getLatitude(0));
                    boundBuilder.includeLonLat(
                            track.getLongitude(track.length - 1), track.getLatitude(track.length - 1));
                    if (track.length > 2) {
                        boundBuilder.includeLonLat(
                                track.getLongitude(track.length / 2), track.getLatitude(track.length / 2));
                    }
                }
            }
        }
        //
        // filtered items
        routeFilter.setAcceptedItems(true, items);
        return !items.isEmpty();
    }

    /**
     * Same rules as fillRouteData, gated by isIconsShown instead of isLabelsShown, and using the
     * model's tracks and trackFilter.
     */
    private boolean fillTrackData(@Nullable final MapBound.MapBoundBuilder boundBuilder) {
        final M mapPage = getModel();
        //
        // clear filter freshly
        trackFilter.clear();
        //
        // skip when hidden by options
        if (!mapPage.getPickState().isIconsShown()) {
            return false;
        }
        //
        // fill all
        final Map<EncryptedBook, List<TrackData>> trackMap = mapPage.getTracks();
        final List<TrackLayer> items = new ArrayList<>();
        final BookSelection bookSet = mapPage.getPickState().getSelection();
        for (Map.Entry<EncryptedBook, List<TrackData>> entry : trackMap.entrySet()) {
            if (!bookSet.isSelected(entry.getKey().getSequence())) {
                continue;// not selected will skip
            }
            for (TrackData track : entry.getValue()) {
                if (track.length < 2) {
                    continue;
                }
                // Relies on buildTrackLayer having cached the TrackLayer for this book and track.
                items.add(mapPage.getTrackItem(entry.getKey(), track));
                //build range bound
                if (boundBuilder != null) {
                    boundBuilder.includeLonLat(
                            track.getLongitude(0), track.getLatitude(0)
                    );
                    boundBuilder.includeLonLat(
                            track.getLongitude(track.length - 1), track.getLatitude(track.length - 1)
                    );
                    if (track.length > 2) {
                        boundBuilder.includeLonLat(
                                track.getLongitude(track.length / 2), track.getLatitude(track.length / 2)
                        );
                    }
                }
            }
        }
        trackFilter.setAcceptedItems(true, items);
        return !items.isEmpty();
    }

    /**
     * filter markers into the layer.
     *
     * @param layer       - to filter layer
     * @param filter      - to change filter
     * @param boundBuilder - to expand the full bound data
     * @param scorePages  - items to build markers from
     * @return - true if some items are visible
     */
    @SuppressWarnings({"Duplicates", "UnusedParameters"})
    protected boolean filterMarkers(@NonNull final EntityLayer layer,
                                    @NonNull final SelectionFilter filter,
                                    @NonNull final MapBound.MapBoundBuilder boundBuilder,
                                    @Nullable final Map<EncryptedBook, List<T>> scorePages) {
        // Markers come from the subclass's createMarkerItems without a bound builder. Only markers
        // of selected books with a non-empty position are accepted and widen boundBuilder. hasData
        // is true as soon as one marker is accepted.
        final M mapPage = getModel();
        final BookSelection bookSet = mapPage.getPickState().getSelection();
        getLoader().start("filterShowMarker");
        //create accepted entities
        final List<BookItemMarker> acceptedItems = new ArrayList<>();
        final Map<EncryptedBook, List<BookItemMarker>> items = createMarkerItems(null, scorePages);
        getLoader().mark("buildMarker");
        //put not accept and build list of accept
        boolean hasData = false;
        for (final Map.Entry<EncryptedBook, List<BookItemMarker>> entry : items.entrySet()) {
            if (!bookSet.isSelected(entry.getKey().getSequence())) {
                continue;
            }
            for (BookItemMarker item : entry.getValue()) {
                final Position3D position = item.getPosition();
                if (Position2D.isEmpty(position)) {
                    continue;
                }
                boundBuilder.expand(position);
                acceptedItems.add(item);
                hasData = true;
            }
        }
        // Every marker is added to the layer, including those of unselected books; the filter
        // alone decides which are shown.
        layer.addItems(CollectionUtils.flatten(items));
        filter.clear();
        filter.setAcceptedItems(true, acceptedItems);
        getLoader().mark("filterMarker");
        mapPage.markChanged(-1);
        getLoader().stop("filterShowMarker");
        return hasData;
    }

    /**
     * Builds a fresh bound from routes, tracks, subclass markers and the model's layer items. It
     * returns null when none contributes: with routes hidden, tracks hidden, no markers and no
     * layer items, the result is null.
     */
    @Nullable
    public final MapBound.MapBoundBuilder fillShowData() {
        final MapBound.MapBoundBuilder bb = new MapBound.MapBoundBuilder();
        boolean hasData = fillRouteData(bb);
        // Each fill call comes before "|| hasData" so it always runs and refills its filter, even
        // once hasData is already true.
        hasData = fillTrackData(bb) || hasData;
        hasData = fillMarkerData(bb) || hasData;
        List<MarkerLayerItem> items = getModel().getLayerItems();
        hasData = !items.isEmpty() || hasData;
        bb.includeLayers(items);
        getModel().markChanged(-1);
        notifyChange("changeShowData");
        return hasData ? bb : null;
    }

    /**
     * The filter is detached from the old layer and that layer removed. New RouteLayer objects are
     * then built with recreate true and replace the model's cache, so fillRouteData accepts the
     * new objects. The refill uses mapData as the bound builder.
     */
    @SuppressWarnings("ConstantConditions")
    void onRouteColorChange() {
        final MapTangramModel tangramModel = mapBox.getModel();
        if (routeLayer != null) {
            routeLayer.setFilters();
            tangramModel.removeLayer(routeLayer);
        }
        routeLayer = updateVisibility(true);
        routeLayer.setFilters(routeFilter);
        tangramModel.setLayers(routeLayer);
        fillRouteData(mapData);
        notifyChange("onRouteColorChange");
    }

    /**
     * Same sequence as onRouteColorChange, applied to the track layer, trackFilter and the cached
     * TrackLayer objects.
     */
    @SuppressWarnings("ConstantConditions")
    void onTrackColorChange() {
        final MapTangramModel tangramModel = mapBox.getModel();
        if (trackLayer != null) {
            trackLayer.setFilters();
            tangramModel.removeLayer(trackLayer);
        }
        trackLayer = buildTrackLayer(true);
        trackLayer.setFilters(trackFilter);
        tangramModel.setLayers(trackLayer);
        fillTrackData(mapData);
        notifyChange("onTrackColorChange");
    }

    /**
     * Called from FilterChangeListener on a background thread with the pages collected for the
     * selected tag.
     */
    @Nullable
    protected abstract MapBound.MapBoundBuilder createRenderData(
            @Nullable final Map<EncryptedBook, List<T>> items);

    
    /**
     * build marker layers.
     *
     * @param boundBuilder to receive Bound
     * @return layers to display
     */
    @Nullable
    protected abstract List<EntityLayer<BookItemMarker>> buildMarkerLayers(MapBound.MapBoundBuilder boundBuilder);

    /**
     * filterMarkers calls this with a null builder and does its own bound widening.
     */
    @NonNull
    protected abstract Map<EncryptedBook, List<BookItemMarker>> createMarkerItems(
            @Nullable final MapBound.MapBoundBuilder boundBuilder,
            @Nullable final Map<EncryptedBook, List<T>> items);

    /**
     * fillShowData passes its fresh builder here, and the result is ORed into its hasData.
     */
    public abstract boolean fillMarkerData(@Nullable final MapBound.MapBoundBuilder boundBuilder);

    /**
     * Map layer clicks arrive through onLocationUpdate and are forwarded to the page's
     * onMarkerClicked.
     */
    protected static class WeakPageTapListener
            <P extends BookItemMapPage>
            implements MapTangramFragment.LayerClickListener {
        protected final WeakReference<P> pageRef;

        /**
         * @param page page to listen for
         */
        public WeakPageTapListener(@NonNull final P page) {
            this.pageRef = new WeakReference<>(page);
        }

        @Override
        public boolean onLocationUpdate(@NonNull final MarkerLayerItem item) {
            final P page = pageRef.get();
            // Once the page has been collected, taps are reported as not handled.
            return page != null && page.onMarkerClicked(item);
        }

    }

    /**
     * Maps locator callbacks onto the model. A start sets the locating flag. A found location is
     * stored and then goes through onLocateSucceeded. An error only clears the flag, with no toast
     * and no release, while a timeout goes through onLocateFailed.
     */
    private class LocationListener2
            implements LocationSource.LocationSourceCallback {

        public LocationListener2() {
        }

        @Override
        public void onLocationStart() {
            final M mapPage = getModel();
            mapPage.setLocating(true);
        }

        @Override
        public void onLocationFound(final Object key, @NonNull final ProviderLocation loc) {
            final M mapPage = getModel();
            mapPage.setLocation(loc);
            onLocateSucceeded(key);
        }

        @Override
        public void onLocationError() {
            getModel().setLocating(false);
        }

        @Override
        public void onLocationTimeout() {
            onLocateFailed();
        }
    }

    /**
     * Each refresh runs on a background thread. It collects pages for the currently selected tag
     * and passes them to createRenderData.
     */
    private class FilterChangeListener
            implements PickRefresher {

        @Override
        public final void refresh() {
            UiUtil.runOnThread(getPageName() + ".onFilterChange", ThreadMode2.ASYNC,
                    new Runnable() {
                        @SuppressWarnings("ConstantConditions")
                        @Override
                        public void run() {
                            //start to sync filter to map
                            final M mapPage = getModel();
                            try {
                                final TagTypeShowNode chartConfig = mapPage.getPickState()
                                        .getTagFilter()
                                        .getSelectedTag();
                                final Map<EncryptedBook, List<T>> items = collectPages(chartConfig);
                                if (items == null) {
                                    // Returning here skips the "onFilterChange" notification, so a
                                    // null collection signals no change.
                                    return;
                                }
                                createRenderData(items);
                            } catch (Throwable e) {
                                // Any Throwable marks the page LOAD_FAILED_LOCAL, and the change
                                // is still signalled below so the view can show the failure.
                                LogUtil.error(getPageName(), e.getMessage(), e);
                                mapPage.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
                            }
                            notifyChange("onFilterChange");
                        }
                    }
            );

        }
    }
}
