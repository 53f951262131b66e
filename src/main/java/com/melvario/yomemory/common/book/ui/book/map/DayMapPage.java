/*
 * Displays a book's pages that carry GPS tracks on a map, either all at once or step by step when
 * hosted by AnimationActivity. loadData reads the book's map items into a TrackMapPage model and
 * sets its load state. On success, showTrack turns each track into a MapRouteState holding a track
 * line, a camera update and a begin marker. The static path draws every route and fits the camera
 * to them. The animated path adds BEGIN and END frames and hands the list to a PlaybackController,
 * which AnimationActivity drives through getControl while MapEventListener reacts to finished
 * camera moves and to clicks.
 */
package com.melvario.yomemory.common.book.ui.book.map;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Debug;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.nineoldandroids.animation.Animator;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.gps.TrackDataTableManager;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.ui.LayerActionHelper;
import com.melvario.yomemory.common.map.MapRouteState;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.LayerItem;
import com.melvario.yomemory.common.map.layer.StyledLayerItem;
import com.melvario.yomemory.common.map.layer.TrackLayer;
import com.melvario.yomemory.common.map.layer.marker.BookItemMarker;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.layer.marker.PositionLayerItem;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.map.position.TimedMapPosition;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.ui.animation.AnimationActivity;
import com.melvario.yomemory.common.ui.animation.AnimationModel;
import com.melvario.yomemory.common.ui.holder.BookRef;
import com.melvario.yomemory.v3.book.BookPage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.melvario.db.ClosedDatabaseException;
import org.melvario.location.Position2D;
import org.melvario.location.ProviderLocation;
import org.melvario.model.DrawableDescriptor;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.mvc.ViewController;
import org.melvario.net.UrlBuilder;
import org.melvario.ui.UiUtil;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ThreadMode2;
import org.melvario.g.time.TimeSpan;

public class DayMapPage extends BookDependentPage implements AnimationActivity.ControlProvider {

    /**
     * Created in createPlugins. showTrack, both display paths and the playback code all read it,
     * so createPlugins must run before any of them.
     */
    MapTangramFragment mapBox;

    /**
     * Holds the markers that appear frame by frame during playback. It is created only in
     * showAnimatedTrack.
     */
    private EntityLayer.MarkerLayer pathLayer;
    /**
     * Holds the track lines that appear frame by frame during playback. Like pathLayer, it stays
     * null on the static path.
     */
    private EntityLayer.PolylineLayer markerLayer;
    /**
     * Null until showAnimatedTrack runs. getControl returns it as it stands, and advancePlayback
     * checks it for null.
     */
    private PlaybackController playback;
    /**
     * The listener keeps only a weak reference to this page, and each of its callbacks returns
     * early once the page is gone.
     */
    private MapEventListener listener = new MapEventListener(this);

    public DayMapPage() {
        super.setHasOptionsMenu(false);
    }

    /**
     * Builds a "yomemory"/"ui" uri with path day_map and the book id as its "book" parameter.
     * Books for which TrackMapPage reports animation open in a full-screen AnimationActivity.
     * Other books open through a plain ACTION_VIEW intent that the system resolves. Nothing
     * happens without a host activity.
     */
    public static void launch(@NonNull FragmentController c, long bookId) {
        Activity fragmentActivity = c.getHostActivity();
        if (fragmentActivity == null) {
            return;
        }
        // uri
        UrlBuilder builder = new UrlBuilder("yomemory", "ui").setPath("day_map");
        builder.addParam("book", String.valueOf(bookId));
        Uri uri = builder.toUri();

        if (TrackMapPage.shouldAnimateForBook(bookId)) {
            // start activity by animation
            Intent intent = new Intent(Intent.ACTION_VIEW, uri, fragmentActivity, AnimationActivity.class);
            intent.putExtra("theme", R.style.AppTheme_FullScreen_White);
            c.startActivity(intent);
            // Called right after startActivity, so the fade replaces the default transition for
            // this launch.
            fragmentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            // start activity with normal page
            c.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

    }

    @NonNull
    public TrackMapPage createMapModel(Uri uri) {
        return new TrackMapPage(uri);
    }

    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        // Every model comes from createMapModel, which is what lets loadData, showTrack,
        // tryUpdateView and the listener cast getControllerModel() to TrackMapPage.
        return createMapModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createPresenter();
    }

    public DayMapFragment createPresenter() {
        return new DayMapFragment(this);
    }

    @NonNull
    @Override
    protected List<ViewController<?, ?>> createPlugins() {
        // The map fragment is bound to the day_map_box view. Layer clicks always reach the
        // listener. Map status callbacks, which drive playback, are registered only when the host
        // is an AnimationActivity.
        List<ViewController<?, ?>> viewControllers = super.createPlugins();
        mapBox = new MapTangramFragment(this, R.id.day_map_box);
        mapBox.putListener(MapTangramFragment.LayerClickListener.class, listener);
        FragmentActivity activity = getHostActivity();
        if (activity != null) {
            if (AnimationActivity.class.isInstance(activity)) {
                mapBox.putListener(MapTangramFragment.MapStatusListener.class, listener);
            }
        }
        viewControllers.add(mapBox);
        return viewControllers;
    }

    @Override
    protected void loadData() {

        // Load outcomes: a BookException or ClosedDatabaseException sets LOAD_FAILED_LOCAL. An
        // empty track list sets EMPTY and draws nothing. Otherwise the state is NORMAL and the
        // tracks are drawn. notifyChange("loadData") runs on every path.
        TrackMapPage mapModel = (TrackMapPage) getControllerModel();
        BookAccessor accessor;
        try {
            accessor = getBook();

            List<PageTrack> bookPageList = accessor.getPageStore().getMapItems(true);
            mapModel.addTracks(bookPageList);
        } catch (BookException | ClosedDatabaseException e) {
            mapModel.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            this.notifyChange("loadData");
            return;
        }
        if (mapModel.getTracks().isEmpty()) {
            mapModel.setStatus(Model.LoadState.EMPTY);
        } else {
            mapModel.setStatus(Model.LoadState.NORMAL);
            showTrack(accessor);
        }
        this.notifyChange("loadData");
    }

    /**
     * Returns without drawing when there is no host activity, when the model is not NORMAL, or
     * when it holds no tracks. Otherwise it clears the map layers and builds one MapRouteState per
     * track, in track order.
     */
    private void showTrack(@NonNull BookAccessor accessor) {
        // check activity existence
        //---------------------------------------------------------------------------------------
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        // check tracks
        // -------------------------------------------------------------------
        TrackMapPage model = (TrackMapPage) getControllerModel();
        if (Model.LoadState.NORMAL != model.getStatus()) {
            // no track found
            return;
        }
        final List<PageTrack> tracks = model.getTracks();
        if (tracks.isEmpty()) {
            // no track found
            return;
        }

        // clear
        // -------------------------------------------------------------------
        mapBox.getModel().clearLayers();
        // The track table supplies the GPS points that are read for each page's time span below.
        TrackDataTableManager manager = accessor.getBookConfig().getTable(TrackDataTableManager.class);

        // one route state per track
        // -------------------------------------------------------------------
        final List<MapRouteState> routes = new ArrayList<>();

        for (int i = 0, length = tracks.size(); i < length; i++) {
            PageTrack pageTrack = tracks.get(i);

            // Each route's camera centres on the track's end location at zoom 8. The move takes
            // 1200 ms, or 200 ms while a debugger is attached.
            MapUpdate update = new MapUpdate.MapUpdateBuilder().setCenter(pageTrack.getEndLoc()).setZoom(8)
                    .setAnimateDuration(Debug.isDebuggerConnected() ? 200 : 1200)
                    .build();

            // route
            MapRouteState.Builder stateBuilder = new MapRouteState.Builder().setMapState(update);
            ProviderLocation p = null;
            {
                // Only a page with a time span gets a track line. The points come from the track
                // table between the span's start and end.
                TimeSpan span = accessor.getPageStore()
                        .getPageBounds(pageTrack.getPage());
                if (span != null) {
                    TrackData wrapper = manager.buildTrack(false, 1000.0F, span.getStart(), span.getEnd());
                    // When the table yields one point or none, a track running from the page's
                    // begin location to its end location is used instead.
                    if (wrapper.length <= 1) {
                        wrapper = new TrackData(pageTrack.getBeginLoc(), pageTrack.getEndLoc());
                    }
                    // The page title is passed as both of the first two route-info arguments.
                    wrapper.setGpsInfo(new GpsItem.NewRoute(pageTrack.getPage().getTitle(), pageTrack.getPage()
                            .getTitle(), pageTrack.getBeginLoc(), pageTrack.getEndLoc()));
                    stateBuilder.addLayer(new TrackLayer(wrapper));
                    if (wrapper.length > 2) {
                        int index = wrapper.length / 2;
                        p = new ProviderLocation(wrapper.getTime(index), wrapper.getLatitude(index),
                                wrapper.getLongitude(index), wrapper.getAltitude(index));
                    }
                }
            }
            if (p == null) {
                p = new ProviderLocation(
                        (pageTrack.getBeginLoc().getTime() + pageTrack.getEndLoc().getTime()) / 2L,
                        (pageTrack.getBeginLoc().getLatitude() + pageTrack.getEndLoc().getLatitude()) / 2.0,
                        (pageTrack.getBeginLoc().getLongitude() + pageTrack.getEndLoc().getLongitude()) / 2.0,
                        (pageTrack.getBeginLoc().getAltitude() + pageTrack.getEndLoc().getAltitude()) / 2.0
                );
            }

            // marker
            {
                ProviderLocation beginLoc = pageTrack.getBeginLoc();
                // The marker sits at the page's begin location. Its icon is the page's own view
                // descriptor when createPageView returns one.
                DrawableDescriptor icon = accessor.getPageStore()
                        .createPageView(getContext(), pageTrack.getPage());

                // A page whose class has no marker renderer gets the default place icon.
                BookItemMarker marker = new BookItemMarker(
                        model.getEncryptedBook(), ObjectType.BOOK_PAGE, pageTrack.getPage(), beginLoc,
                        icon != null ? icon : PositionLayerItem.createDefaultIcon(), false);
                // This is the route's begin marker. Both display paths read it back through
                // getBeginMarker, so every route built here has one.
                stateBuilder.setBeginMarker(marker);
            }

            MapRouteState state = stateBuilder.build();
            routes.add(state);
        }

        // Animation runs only when the model's firstShowAnimation flag is set and the host is an
        // AnimationActivity. Any other case shows the static map.
        if (model.firstShowAnimation && AnimationActivity.class.isInstance(activity)) {
            showAnimatedTrack(routes, tracks);
        } else {
            showStaticTrack(routes);
        }

    }

    /**
     * The frame list grows by two: a BEGIN frame is inserted at index 0 and an END frame is
     * appended. For example, 3 tracks give 5 frames, with the page routes at indices 1 to 3. The
     * map starts centred on the first track's begin location at zoom 8.
     */
    private void showAnimatedTrack(@NonNull List<MapRouteState> routes, @NonNull List<PageTrack> tracks) {
        // clear
        // ---------------------------------------------------------------
        MapTangramModel mapModel = mapBox.getModel();
        mapModel.setZoomControlVisible(false);

        // begin
        // ---------------------------------------------------------------
        ProviderLocation sLoc = tracks.get(0).getBeginLoc();
        mapModel.setInitialStatus(new MapUpdate.MapUpdateBuilder()
                .setCenter(sLoc)
                .setZoom(8).setAnimateDuration(1200).build());
        // marker
        sLoc = sLoc.withCoordinates(sLoc.getLatitude() - 0.00001, sLoc.getLongitude() - 0.00001, sLoc.getAltitude());
        // The BEGIN marker is placed 0.00001 degrees lower in latitude and longitude than the
        // first begin location. Because of that offset, it does not share exact coordinates with
        // the first page marker.
        DrawableDescriptor beginIcon = DrawableDescriptor.fromResource(R.drawable.ic_map_begin_48dp);
        MapRouteState routeState = new MapRouteState.Builder().setMapState(
                new MapUpdate.MapUpdateBuilder()
                        .setCenter(sLoc)
                        .setZoom(8)
                        .setAnimateDuration(500).build())
                .setBeginMarker(new PositionLayerItem("BEGIN", sLoc, beginIcon, false))
                .build();
        routes.add(0, routeState);

        // end
        // ---------------------------------------------------------------
        sLoc = tracks.get(tracks.size() - 1).getEndLoc();
        // The END marker is placed 0.00001 degrees higher than the last track's end location, so
        // it does not share exact coordinates with that location.
        sLoc = sLoc.withCoordinates(sLoc.getLatitude() + 0.00001, sLoc.getLongitude() + 0.00001, sLoc.getAltitude());
        DrawableDescriptor endIcon = DrawableDescriptor.fromResource(R.drawable.ic_map_end_48dp);
        routeState = new MapRouteState.Builder().setMapState(
                new MapUpdate.MapUpdateBuilder()
                        .setCenter(sLoc)
                        .setZoom(8)
                        .setAnimateDuration(500).build())
                .setBeginMarker(new PositionLayerItem("END", sLoc, endIcon, false))
                .build();
        routes.add(routeState);

        // Both layers start empty. PlaybackController.showCurrentFrame fills them as frames are
        // shown.
        pathLayer = EntityLayer.createMarkerLayer(new MarkerLayerItem[0]);
        mapModel.setLayers(pathLayer);
        markerLayer = EntityLayer.createPolylineLayer(new StyledLayerItem[0]);
        mapModel.setLayers(markerLayer);

        // From here on getControl returns this controller instead of null.
        playback = new PlaybackController(this, routes);
    }

    /**
     * Gathers every route's begin marker, end marker when present, extra markers and line layers
     * into one marker layer and one polyline layer. The camera is then fitted to the bound of all
     * of them with no animation, and the zoom controls stay visible.
     */
    private void showStaticTrack(@NonNull List<MapRouteState> routes) {
        MapTangramModel mapModel = mapBox.getModel();
        mapModel.setZoomControlVisible(true);
        MapUpdate.MapUpdateBuilder updateBuilder = new MapUpdate.MapUpdateBuilder();
        // markers
        MapBound.MapBoundBuilder boundBuilder = new MapBound.MapBoundBuilder();
        List<MarkerLayerItem> markers = new ArrayList<>();
        List<StyledLayerItem> layers = new ArrayList<>();
        for (MapRouteState routeState : routes) {
            // Relies on every route having a begin marker, which showTrack guarantees.
            boundBuilder.includeLayer((LayerItem) routeState.getBeginMarker());
            markers.add(routeState.getBeginMarker());

            if (null != routeState.getEndMarker()) {
                markers.add(routeState.getEndMarker());
                boundBuilder.includeLayer((LayerItem) routeState.getEndMarker());
            }
            CollectionUtils.addCollectionItems(markers, routeState.getMarkers());
            layers.addAll(routeState.getLayers());
            boundBuilder.includeLayers(routeState.getLayers());
        }
        mapModel.setLayers(EntityLayer.createMarkerLayer(markers));
        mapModel.setLayers(EntityLayer.createPolylineLayer(layers));
        mapModel.setInitialStatus(updateBuilder.setBound(boundBuilder.build()).setAnimateDuration(0).build());
    }

    /**
     * When super handles the update, this returns true. Otherwise the method always returns false.
     */
    @Override
    protected boolean tryUpdateView() {
        boolean handled = super.tryUpdateView();
        if (handled) {
            return true;
        }
        TrackMapPage model = (TrackMapPage) getControllerModel();
        // On the first show of an animating model, the model is marked shown so that this runs
        // once. After 1000 ms on the main thread, releaseView starts the AnimationActivity.
        if (model.isFirstShow() && model.firstShowAnimation) {
            // if first shown, release view for animation
            model.markShown();
            UiUtil.runOnThreadDelayed(getPageName() + ".playAnimation()", ThreadMode2.MAIN, 1000, new Runnable() {
                @Override
                public void run() {
                    releaseView();
                }
            });
        }
        return false;
    }

    /**
     * Release view from \c AnimationActivity
     */
    void releaseView() {
        // check activity existence
        //---------------------------------------------------------------------------------------
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        // With any other host activity nothing is played.
        if (AnimationActivity.class.isInstance(activity)) {
            AnimationActivity animationActivity = (AnimationActivity) activity;
            animationActivity.play();
        }
    }

    /**
     * Returns null on the static path and before showAnimatedTrack has run.
     */
    @Override
    public AnimationActivity.AnimationControl getControl() {
        return playback;
    }

    @NonNull
    @Override
    public String getPageName() {
        return "DayMap";
    }

    /**
     * Ignores clustering and in-progress camera moves. Each finished camera move advances
     * playback, and each layer click is routed by the model's mode.
     */
    private static class MapEventListener implements MapTangramFragment.MapStatusListener,
            MapTangramFragment.LayerClickListener {
        private final WeakReference<DayMapPage> pageRef;

        MapEventListener(@NonNull DayMapPage page) {
            this.pageRef = new WeakReference<>(page);
        }

        @Override
        public void shouldCluster(@NonNull TimedMapPosition p) {
        }

        @Override
        public void onMapStatusChange(@NonNull TimedMapPosition position) {
        }

        @Override
        public void onMapStatusFinish(@NonNull TimedMapPosition p) {
            advancePlayback();
        }

        /**
         * Every path returns true. In inner-show mode, a click on a BookItemMarker posts a BookRef
         * for its page on the default EventBus; other items are ignored. In the other mode, an
         * item whose data is a BookPage from the v3 package opens the book activity at that page's
         * content, and any other item goes to LayerActionHelper.
         */
        @Override
        public boolean onLocationUpdate(@NonNull MarkerLayerItem item) {
            DayMapPage page = pageRef.get();
            if (page == null) {
                return true;
            }
            final FragmentActivity activity = page.getHostActivity();
            if (activity == null) {
                return true;
            }
            TrackMapPage model = (TrackMapPage) page.getControllerModel();
            if (model.isInnerShow()) {
                // click on marker
                if (BookItemMarker.class.isInstance(item)) {
                    BookItemMarker targetItem = (BookItemMarker) item;
                    // view page
                    EventBus.getDefault().post(new BookRef((com.melvario.yomemory.common.book.BookPage) targetItem.getData()));
                }
            } else {
                if (BookPage.class.isInstance(item.getData())) {
                    BookPage pageInfo = (BookPage) item.getData();
                    BookNavigator.startBookActivity(page, activity, page.getBook(),
                            pageInfo.getContent(), false, 0);
                } else {
                    LayerActionHelper.getInstance().openBookLayer(page, item);
                }
            }
            return true;
        }

        /**
         * Reacts to a finished camera move according to the play status. In IDLE, the current
         * frame is drawn without changing the status. In IN_PLAYING or OUT_PLAYING, the activity's
         * listener is told that the step ended. In PAUSE, the status is set to PAUSE again.
         * Nothing happens without a page or a playback.
         */
        private void advancePlayback() {
            DayMapPage page = pageRef.get();
            if (page == null) {
                return;
            }
            if (page.playback == null) {
                return;
            }
            if (AnimationModel.PlayStatus.IDLE == page.playback.status) {
                // if play not started, start now
                page.playback.showCurrentFrame();
            } else if (AnimationModel.PlayStatus.IN_PLAYING == page.playback.status) {
                page.playback.animationListener.onAnimationEnd(null);
            } else if (AnimationModel.PlayStatus.OUT_PLAYING == page.playback.status) {
                page.playback.animationListener.onAnimationEnd(null);
            } else if (AnimationModel.PlayStatus.PAUSE == page.playback.status) {
                page.playback.pause();
            }

        }
    }

    /**
     * Implements AnimationActivity's control over the frame list built by showAnimatedTrack. index
     * selects the frame, status records the play state, and animationListener, supplied by the
     * activity, is told when a step ends.
     */
    private class PlaybackController implements AnimationActivity.AnimationControl {
        private final WeakReference<DayMapPage> pageRef;
        private final List<MapRouteState> routes;
        private Animator.AnimatorListener animationListener;
        /**
         * Starts as IDLE, so the first finished camera move draws frame 0 through advancePlayback.
         */
        @NonNull
        private AnimationModel.PlayStatus status = AnimationModel.PlayStatus.IDLE;
        /**
         * Nothing in this class increments index. It changes only through playFrom and showItemAt.
         */
        private volatile int index = 0;

        PlaybackController(@NonNull DayMapPage page, @NonNull List<MapRouteState> routes) {
            this.pageRef = new WeakReference<>(page);
            this.routes = routes;
        }

        @Override
        public void setAnimationListener(Animator.AnimatorListener listener) {
            this.animationListener = listener;
        }

        @Override
        public void pause() {
            status = AnimationModel.PlayStatus.PAUSE;
        }

        @Override
        public void stop() {
            status = AnimationModel.PlayStatus.IDLE;
        }

        @Override
        public int getItemCount() {
            return routes.size();
        }

        /**
         * Playing from 0 clears both layers so that a replay starts from an empty map. Any other
         * start keeps the items already drawn. Either way the status becomes IN_PLAYING and the
         * chosen frame is drawn.
         */
        @Override
        public void playFrom(int from) {
            DayMapPage page = pageRef.get();
            if (page == null) {
                return;
            }
            // check activity existence
            //---------------------------------------------------------------------------------------
            final FragmentActivity activity = page.getHostActivity();
            if (activity == null) {
                return;
            }
            if (from == 0) {
                // if play from start, clear markers
                pathLayer.clearItems();
                markerLayer.clearItems();

                index = 0;
            } else {
                index = from;
            }

            status = AnimationModel.PlayStatus.IN_PLAYING;
            // move to current frame
            showCurrentFrame();
        }

        /**
         * Does nothing when the page or activity is gone or when index is past the last frame.
         * Items accumulate across calls: after playFrom(0) followed by frames 1 and 2, pathLayer
         * holds the begin markers of frames 0, 1 and 2.
         */
        private void showCurrentFrame() {
            final DayMapPage page = pageRef.get();
            if (page == null) {
                return;
            }
            // check activity existence
            //---------------------------------------------------------------------------------------
            final FragmentActivity activity = page.getHostActivity();
            // Because of the range check, a frame count of zero or an index set too high by
            // showItemAt draws nothing.
            if (activity == null || index >= routes.size()) {
                return;
            }
            // These finals are captured by the posted Runnable. listCopy refers to the same list
            // object as routes.
            final List<MapRouteState> listCopy = routes;
            final int indexCopy = index;
            final MapTangramFragment mapFragment = page.mapBox;

            final MapRouteState routeState = listCopy.get(indexCopy);
            // Frame 0 has no previous route, so only later frames add an earlier end marker.
            if (indexCopy > 0) {
                final MapRouteState preRouteState = listCopy.get(indexCopy - 1);
                if (preRouteState.getEndMarker() != null) {
                    // add end marker of previous route
                    pathLayer.addItem(preRouteState.getEndMarker());
                }
            }
            // update layers
            pathLayer.addItem(routeState.getBeginMarker());
            pathLayer.addItems(routeState.getMarkers());
            markerLayer.addItems(routeState.getLayers());
            // move to new frame
            Handler handler = new Handler();
            // The no-argument Handler posts to the calling thread's looper. The camera moves 1 ms
            // later, after the layer items above have been added.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MapUpdate mapState = routeState.getMapState();
                    MapTangramModel model = mapFragment.getModel();
                    // Camera and layer changes are both set on the model before refreshMap redraws
                    // the map.
                    model.setCameraUpdate(mapState);
                    model.markLayerChange();
                    mapFragment.refreshMap();
                }
            }, 1L);
        }

        /**
         * Ignores the target index. It sets OUT_PLAYING and reports the step as ended at once,
         * without moving the camera.
         */
        @Override
        public void fadeOutTo(int to) {
            status = AnimationModel.PlayStatus.OUT_PLAYING;
            animationListener.onAnimationEnd(null);
        }

        /**
         * Only sets the frame. The next showCurrentFrame or playFrom draws it.
         */
        @Override
        public void showItemAt(int position) {
            index = position;
        }

        /**
         * Centres the camera, with no animation, on where a frame finishes. The end marker is used
         * first, then the last point of its last line layer, then the next frame's begin marker.
         * For example, the BEGIN frame at index 0 has no end marker or lines, so the camera goes
         * to frame 1's begin marker. The END frame has none of these and no next frame, so the
         * camera stays put.
         */
        @Override
        public void showItem(int position) {
            Position2D pos = null;
            if (routes.get(position).getEndMarker() != null) {
                pos = routes.get(position).getEndMarker().getPosition();
            }
            if (pos == null) {
                List<StyledLayerItem> layers = routes.get(position).getLayers();
                if (!layers.isEmpty()) {
                    StyledLayerItem layer = layers.get(layers.size() - 1);
                    if (layer.size() > 0) {
                        pos = new Position2D(layer.getLatitude(layer.size() - 1), layer.getLongitude(layer.size() - 1));
                    }
                }
            }
            if (pos == null && position + 1 < routes.size()) {
                pos = routes.get(position + 1).getBeginMarker().getPosition();
            }
            if (pos != null) {
                MapUpdate update = new MapUpdate.MapUpdateBuilder()
                        .setCenter(pos).build();
                mapBox.getModel().setCameraUpdate(update);
                // A null event is passed straight to the map view so that the new camera update is
                // applied immediately.
                mapBox.getContentView().onModelEvent((Model.BaseEvent) null);
            }
        }

        /**
         * Reports the frame last set by playFrom or showItemAt, not necessarily the frame on
         * screen.
         */
        @Override
        public int getCurrentIndex() {
            return index;
        }
    }
}
