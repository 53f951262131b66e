/*
 * Shows a book's photos, recorded tracks and routes together on a map. loadData opens the book and
 * fills the TrackQuery model with photos, routes and tracks, taking either everything in the
 * query's time spans or only the listed ids, as the showAll flags choose. It then sets the load
 * state and calls refreshMap. refreshMap rebuilds the map layers from the model and sets the
 * initial view to the bounds of all shown points, but only when the state is NORMAL; it is also
 * called from onContentReady. Map taps reach the page through a MapEventListener that holds it
 * only weakly.
 */
package com.melvario.yomemory.common.book.ui.track;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.gps.BookHelper;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.gps.RouteDataTableManager;
import com.melvario.yomemory.common.book.gps.RouteObjTableManager;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.gps.TrackDataTableManager;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.book.ui.LayerActionHelper;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.LayerBase;
import com.melvario.yomemory.common.map.layer.RouteLayer;
import com.melvario.yomemory.common.map.layer.StyledLayerItem;
import com.melvario.yomemory.common.map.layer.TrackLayer;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.layer.marker.PhotoMarkerItem;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.melvario.db.DatabaseException;
import org.melvario.location.Position2D;
import org.melvario.location.ProviderLocation;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ViewController;
import org.melvario.mvc.StatefulModel;
import org.melvario.util.LogUtil;
import org.melvario.g.time.TimeSpan;

public class PhotoTrackPage extends BookDependentPage {

    /**
     * Created in createPlugins; refreshMap reads its model, so the plugins must be built before
     * any refresh.
     */
    MapTangramFragment mapView;

    /**
     * Created with the page and registered on the map in createPlugins.
     */
    private MapEventListener mapListener = new MapEventListener(this);

    @Override
    @NonNull
    public StatefulModel createModel(final Uri uri) {
        return newModel(uri);
    }


    @Override
    public ModelHost createMvcView() {
        return createTrackView();
    }

    @Override
    @NonNull
    protected List<ViewController<?, ?>> createPlugins() {
        // The map is added to the base page's plugin list, so it is handled along with the other
        // plugins.
        final List<ViewController<?, ?>> list = super.createPlugins();
        mapView = new MapTangramFragment(this, R.id.map_track_map_box);
        //noinspection unchecked
        mapView.addListener(mapListener);
        list.add(mapView);
        return list;
    }

    @NonNull
    public TrackQuery newModel(final Uri uri) {
        return new TrackQuery(uri);
    }

    public TrackMapTab createTrackView() {
        return new TrackMapTab(this);
    }

    @Override
    public void onContentReady() {
        super.onContentReady();
        refreshMap();
    }

    @Override
    protected void loadData() {
        final TrackQuery query = (TrackQuery) getModel();
        final BookAccessor book;
        try {
            book = getBook();
        } catch (final BookException e) {
            LogUtil.error("PhotoTrack", "load book database failed", e);
            query.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            notifyChange("loadData().openBook");
            return;
        }
        try {
            boolean hasRoute = false;
            boolean hasTrack = false;
            // Photos load first. Each loader returns whether it found something, and the three
            // results together decide between EMPTY and NORMAL. For example, no photos, no routes
            // and one track with points gives NORMAL.
            boolean hasPhoto = query.showAllPhoto ? loadAllPhotos(query, book) : loadPhotosById(query, book);
            // routes exist only from book format version 4 on
            if (book.getBookConfig().getFactory().getId() >= 4) {
                hasRoute = query.showAllRoute ? loadAllRoutes(query, book) : loadRoutesById(query,
                        book);
            }
            hasTrack = query.showAllTrack ? loadAllTracks(query, book) : loadTracksById(query, book);
            if (!hasRoute && !hasTrack && !hasPhoto) {
                query.setStatus(Model.LoadState.EMPTY);
                notifyChange("loadData");
                return;
            }
        } catch (final DatabaseException e) {
            query.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            notifyChange("loadData");
            return;
        }
        query.setStatus(Model.LoadState.NORMAL);
        // The map is refreshed before notifyChange, so the layers are in place when listeners hear
        // of the new state.
        refreshMap();
        notifyChange("loadData");
    }

    private void refreshMap() {
        final TrackQuery query = (TrackQuery) getModel();
        final EncryptedBook book = query.getEncryptedBook();
        // Unless the last load ended NORMAL, nothing is cleared, so an EMPTY or failed load leaves
        // the map as it was.
        if (Model.LoadState.NORMAL != query.getStatus()) {
            return;
        }
        final MapTangramModel model = mapView.getModel();
        model.clearLayers();
        // Collects every shown photo position and every track or route point, giving the area the
        // map shows first.
        MapBound.MapBoundBuilder builder = new MapBound.MapBoundBuilder();

        List layers = new ArrayList<>();
        for (final PhotoBookItem photo : query.getPhotoData()) {
            // Photos without a position are left off the map and out of the bound.
            if (!Position2D.isNull(photo.getSource())) {
                layers.add(new PhotoMarkerItem(book, photo, true));
                builder.expand(photo.getSource());
            }
        }
        model.setLayers(new LayerBase[]{EntityLayer.createMarkerLayer(layers)});

        List trackLayers = new ArrayList<>();
        for (final TrackData track : query.getTrackList()) {
            // A track with one point or none is skipped, so it neither gets a polyline nor widens
            // the bound.
            if (track.length <= 1) {
                continue;
            }
            trackLayers.add(new TrackLayer(track));
            builder.includeCoordinates(track);
        }
        model.setLayers(new LayerBase[]{EntityLayer.createPolylineLayer(trackLayers)});


        List routeLayers = new ArrayList<>();
        for (final TrackData track : query.getRouteList()) {
            // Routes follow the same rule of at least two points as tracks.
            if (track.length <= 1) {
                continue;
            }
            routeLayers.add(new RouteLayer(track));
            builder.includeCoordinates(track);
        }
        model.setLayers(new LayerBase[]{EntityLayer.createPolylineLayer(routeLayers)});
        // The bound collected above becomes the map's initial status.
        MapBound bound = builder.build();
        model.setInitialStatus(new MapUpdate.MapUpdateBuilder().setBound(bound).build());
    }

    private void addRoute(@NonNull TrackQuery query, @NonNull final TrackData track) {
        query.addRoute(track);
    }

    private void addTrack(@NonNull final TrackQuery query, @NonNull final TrackData track) {
        query.addTrack(track);
    }

    /**
     * Loads every track in each of the query's time spans. Tracks without points are still added
     * to the query, but hasTrack becomes true only if some track has at least one point.
     */
    private boolean loadAllTracks(@NonNull final TrackQuery query, @NonNull final BookAccessor book) {
        boolean hasTrack = false;
        for (final TimeSpan span : query.getAllTime()) {
            for (final TrackData track : BookHelper.loadTracksInRange(book.getBookConfig(), false, 1000.0F, span)) {
                addTrack(query, track);
                hasTrack |= track.length > 0;
            }
        }
        return hasTrack;
    }

    private boolean loadTracksById(@NonNull final TrackQuery query, @NonNull final BookAccessor book) {
        final TrackObjTableManager ct = book.getBookConfig().getTable(TrackObjTableManager.class);
        final TrackDataTableManager dt = book.getBookConfig().getTable(TrackDataTableManager.class);
        boolean hasTrack = false;
        // Stops and returns false at the first id with no track object, even if earlier ids
        // already added tracks to the query.
        for (final Long id : query.getAllTrackIds()) {
            final GpsItem go = ct.findById(id);
            if (go == null) {
                return false;
            }
            final TrackData track = dt.queryPoints(false, 1000.0F, go);
            hasTrack |= track.length > 0;
            addTrack(query, track);
        }
        return hasTrack;
    }

    /**
     * Unlike tracks and photos, routes here ignore the query's time spans, and every sampled track
     * from the book is loaded.
     */
    private boolean loadAllRoutes(@NonNull final TrackQuery query, @NonNull final BookAccessor book) {
        boolean hasRoute = false;
        for (final TrackData track : BookHelper.loadSampledTracks(book.getBookConfig(), false, 1000.0F)) {
            addRoute(query, track);
            hasRoute |= track.length > 0;
        }
        return hasRoute;
    }

    private boolean loadRoutesById(@NonNull final TrackQuery query, @NonNull final BookAccessor book) {
        final BookContext context = book.getBookConfig();
        // Repeats the format check made in loadData, so this method also returns false for older
        // books when called on its own.
        if (context.getFactory().getId() < 4) {
            return false;
        }
        final RouteObjTableManager rt = context.getTable(RouteObjTableManager.class);
        final RouteDataTableManager dt = context.getTable(RouteDataTableManager.class);
        boolean hasRoute = false;
        for (final Long id : query.getAllRouteIds()) {
            final GpsItem go = rt.findById(id);
            if (go == null) {
                // The first missing route object ends the load with false, as in loadTracksById.
                return false;
            }
            final TrackData track = dt.queryPoints(false, 1000.0F, go);
            hasRoute |= track.length > 0;
            addRoute(query, track);
        }
        return hasRoute;
    }

    /**
     * A photo is dropped while the page has no host activity or when its source location is
     * unusable; any other photo is stored under its id.
     */
    private void addPhoto(@NonNull final TrackQuery query, @NonNull final PhotoBookItem item) {
        if (getHostActivity() == null) {
            return;
        }
        if (ProviderLocation.isUnusable(item.getSource())) {
            return;
        }
        query.addPhoto(item.getId(), item);
    }

    /**
     * hasPhoto turns true as soon as any time span returns photos, even if addPhoto then drops all
     * of them. The load can therefore end NORMAL with no photo markers.
     */
    private boolean loadAllPhotos(@NonNull final TrackQuery query, @NonNull final BookAccessor book) {
        final PhotoTableManager table = book.getBookConfig().getTable(PhotoTableManager.class);
        boolean hasPhoto = false;
        for (final TimeSpan timeSpan : query.getAllTime()) {
            final List<PhotoBookItem> photos =
                    table.queryByTimeRange(timeSpan.getMin(), timeSpan.getMax());
            if (!photos.isEmpty()) {
                for (final PhotoBookItem photo : photos) {
                    addPhoto(query, photo);
                }
                hasPhoto = true;
            }
        }
        return hasPhoto;
    }

    private boolean loadPhotosById(@NonNull final TrackQuery query, @NonNull final BookAccessor book) {
        final PhotoTableManager table = book.getBookConfig().getTable(PhotoTableManager.class);
        boolean hasPhoto = false;
        for (final Long id : query.getAllPhotoIds()) {
            final PhotoBookItem obj = table.findById(id);
            // Missing ids are skipped rather than ending the load, unlike in the track and route
            // loaders.
            if (obj != null) {
                addPhoto(query, obj);
                hasPhoto = true;
            }
        }
        return hasPhoto;
    }

    @Override
    @NonNull
    public String getPageName() {
        return "PhotoTrack";
    }

    /**
     * Holds the page only through a WeakReference, so the listener does not keep it reachable;
     * once the page is gone, both callbacks return false and do nothing.
     */
    @SuppressWarnings("unchecked")
    private static class MapEventListener implements MapTangramFragment.LayerClickListener,
            MapTangramFragment.LayerItemTapListener {

        private final WeakReference<PhotoTrackPage> pageRef;

        MapEventListener(@NonNull final PhotoTrackPage page) {
            pageRef = new WeakReference<>(page);
        }

        @Override
        public boolean onLocationUpdate(@NonNull MarkerLayerItem item) {
            final PhotoTrackPage page = pageRef.get();
            if (page == null) {
                return false;
            }
            // Hands the marker item to LayerActionHelper to open its book layer and returns that
            // result to the map.
            return LayerActionHelper.getInstance().openBookLayer(page, item);
        }

        @Override
        public boolean onLayerItemTap(@NonNull StyledLayerItem item) {
            final PhotoTrackPage page = pageRef.get();
            if (page == null) {
                return false;
            }
            // Styled layer items go to onLayerClicked instead.
            return LayerActionHelper.getInstance().onLayerClicked(page, item);
        }
    }
}
