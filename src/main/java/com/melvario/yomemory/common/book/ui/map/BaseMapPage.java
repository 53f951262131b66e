/*
 * Holds the data behind a map page: per-book lists of routes and tracks, the map layer objects
 * built for them, photo and item markers, and the device location with a locating flag. Route and
 * track lists change only through the set, add and replace methods, and each of these raises its
 * change flag through markChanged so a reader can tell which kind of data moved. The marker and
 * layer lookups are two-key caches keyed by book and data object. reset clears the track, route
 * and marker state while raising the track and route flags.
 */
package com.melvario.yomemory.common.book.ui.map;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.ui.AbstractPickedDataModel;
import com.melvario.yomemory.common.book.ui.filter.PickSource;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.pick.TagNameInfo;
import com.melvario.yomemory.common.map.UpdatePolicy;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.layer.RouteLayer;
import com.melvario.yomemory.common.map.layer.TrackLayer;
import com.melvario.yomemory.common.map.layer.marker.ItemMarker;
import com.melvario.yomemory.common.map.layer.marker.PhotoMarkerItem;

import org.melvario.location.ProviderLocation;
import org.melvario.model.DoubleKeyMap;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.mvc.Model;
import org.melvario.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseMapPage<T extends MutableObject.MutableObjectHolder, F extends MapPageOptions>
        extends AbstractPickedDataModel<T, F> implements PickSource<F> {

    /**
     * Each change flag is a single distinct bit from bit 16 upward, so several can be raised
     * together and tested independently.
     */
    public static final int LOCATION_CHANGE_FLAG = 0x00010000;
    public static final int ROUTE_CHANGE_FLAG = 0x00020000;
    public static final int TRACK_CHANGE_FLAG = 0x00040000;
    public static final int PHOTO_CHANGE_FLAG = 0x00080000;
    public static final int YO_CHANGE_FLAG = 0x00100000;

    @NonNull
    public final TagCache objectCache;

    /**
     * Lists are kept per book; within one book the add methods skip entries whose beginTime
     * already appears in that book's list.
     */
    private final Map<EncryptedBook, List<TrackData>> routes = new HashMap<>();
    private final Map<EncryptedBook, List<TrackData>> tracks = new HashMap<>();
    @NonNull
    private final List<MarkerLayerItem> layerItems = new ArrayList<>();
    private boolean locating;
    @NonNull
    private ProviderLocation location;
    /**
     * Two-key caches from a book and a data object to the map object built for it, filled by the
     * set methods and read back by the get methods.
     */
    private DoubleKeyMap<EncryptedBook, PhotoBookItem, PhotoMarkerItem> photoMarkers = new DoubleKeyMap<>();
    private DoubleKeyMap<EncryptedBook, DynamicObject, ItemMarker> yoMarkers = new DoubleKeyMap<>();
    private DoubleKeyMap<EncryptedBook, TrackData, RouteLayer> routeItems = new DoubleKeyMap<>();
    private DoubleKeyMap<EncryptedBook, TrackData, TrackLayer> trackItems = new DoubleKeyMap<>();

    /**
     * Starts with ProviderLocation.NULL rather than null as the location and sets the load state
     * to NEED_LOAD.
     */
    public BaseMapPage(@Nullable final Uri uri, @NonNull final TagCache objectCache) {
        super(uri);
        this.locating = false;
        this.location = ProviderLocation.NULL;
        this.objectCache = objectCache;
        setStatus(Model.LoadState.NEED_LOAD);
    }

    /**
     * Unlike the Uri constructor this one leaves the load state alone and seeds routes and tracks
     * from the given maps; a null map leaves that kind empty. putAll copies only the map entries,
     * so the lists inside stay shared with the caller.
     */
    public BaseMapPage(final boolean showProgress, @NonNull final TagCache objectCache,
                       @Nullable final TagNameInfo tagName,
                       @Nullable final Map<EncryptedBook, List<TrackData>> trackData,
                       @Nullable final Map<EncryptedBook, List<TrackData>> routes) {
        super(showProgress, tagName);
        this.locating = false;
        this.location = ProviderLocation.NULL;
        setTracks(trackData);
        setRoutes(routes);
        this.objectCache = objectCache;
    }

    @Override
    public void reset() {
        // The flags are raised before clearing, so the next change check reports both tracks and
        // routes as changed.
        super.reset();
        markChanged(TRACK_CHANGE_FLAG);
        markChanged(ROUTE_CHANGE_FLAG);
        tracks.clear();
        routes.clear();
        photoMarkers.clear();
        yoMarkers.clear();
    }

    /**
     * Callers get a read-only view backed by the internal list, so later additions to the list
     * show through it.
     */
    public List<MarkerLayerItem> getLayerItems() {
        return Collections.unmodifiableList(layerItems);
    }

    public void setLayerItems(final List<MarkerLayerItem> layerItems) {
        CollectionUtils.addCollectionItems(this.layerItems, layerItems);
    }

    @NonNull
    public Map<EncryptedBook, List<TrackData>> getRoutes() {
        return routes;
    }

    /**
     * Varargs form of addRoutes; an empty array returns before any change flag is raised.
     */
    public final void addRoute(final EncryptedBook book, @NonNull final TrackData... routes) {
        if (CollectionUtils.isEmpty(routes)) return;
        addRoutes(book, Arrays.asList(routes));
    }

    /**
     * An incoming route is skipped when its beginTime matches a route already stored for the book.
     * existingIds is built once before the loop, so two incoming routes sharing a beginTime are
     * both added. The flag is raised for any non-empty input, even if every entry is skipped.
     * Example: stored beginTimes {10, 20}, incoming {20, 30}: only 30 is added.
     */
    public final void addRoutes(final EncryptedBook book, @NonNull final List<TrackData> routes) {
        if (CollectionUtils.isEmpty(routes)) return;
        markChanged(ROUTE_CHANGE_FLAG);
        final List<TrackData> oldList = this.routes.get(book);
        final Set<Object> existingIds = new HashSet<>();
        if (!CollectionUtils.isEmpty(oldList)) for (final TrackData r : oldList) existingIds.add(r.beginTime);
        for (final TrackData r : routes) {
            if (existingIds.contains(r.beginTime)) continue;
            CollectionUtils.putItem(this.routes, book, r);
        }
    }

    /**
     * Replaces the whole route map; the flag is raised even when routes is null, which just
     * empties it.
     */
    public void setRoutes(@Nullable final Map<EncryptedBook, List<TrackData>> routes) {
        markChanged(ROUTE_CHANGE_FLAG);
        this.routes.clear();
        if (null == routes) return;
        this.routes.putAll(routes);
    }

    @NonNull
    public Map<EncryptedBook, List<TrackData>> getTracks() {
        return tracks;
    }

    public final void addTrack(final EncryptedBook book, @NonNull final TrackData... tracks) {
        if (CollectionUtils.isEmpty(tracks)) return;
        addTracks(book, Arrays.asList(tracks));
    }

    /**
     * Same rules as addRoutes: beginTime decides duplicates against the book's stored list, and
     * the flag is raised for any non-empty input.
     */
    public final void addTracks(final EncryptedBook book, @NonNull final List<TrackData> tracks) {
        if (CollectionUtils.isEmpty(tracks)) return;
        markChanged(TRACK_CHANGE_FLAG);
        final List<TrackData> oldList = this.tracks.get(book);
        final Set<Object> existingIds = new HashSet<>();
        if (!CollectionUtils.isEmpty(oldList)) for (final TrackData t : oldList) existingIds.add(t.beginTime);
        for (final TrackData t : tracks) {
            if (existingIds.contains(t.beginTime)) continue;
            CollectionUtils.putItem(this.tracks, book, t);
        }
    }

    /**
     * Passes the book's list to CollectionUtils.replaceList with no beginTime check and raises the
     * track flag unconditionally.
     */
    public final void replaceTracks(final EncryptedBook book, final List<TrackData> tracks) {
        markChanged(TRACK_CHANGE_FLAG);
        CollectionUtils.replaceList(this.tracks, book, tracks);
    }

    /**
     * Replaces the whole track map; a null argument empties it and still raises the flag.
     */
    public void setTracks(@Nullable final Map<EncryptedBook, List<TrackData>> tracks) {
        markChanged(TRACK_CHANGE_FLAG);
        this.tracks.clear();
        if (null == tracks) return;
        this.tracks.putAll(tracks);
    }

    /**
     * Returns null when no marker has been stored for this book and photo; reset empties this
     * cache.
     */
    @Nullable
    public final PhotoMarkerItem getPhotoMarker(final EncryptedBook book,
                                                @NonNull final PhotoBookItem photo) {
        return photoMarkers.get(book, photo);
    }

    @Nullable
    public final ItemMarker getYoMarker(final EncryptedBook book, @NonNull final DynamicObject yo) {
        return yoMarkers.get(book, yo);
    }

    public final void setYoMarker(final EncryptedBook book, @NonNull final DynamicObject yo,
                                  @NonNull final ItemMarker marker) {
        yoMarkers.put(book, yo, marker);
    }

    public RouteLayer getRouteItem(@NonNull final EncryptedBook book,
                                   @NonNull final TrackData routeData) {
        return routeItems.get(book, routeData);
    }

    public final void setRouteItem(@NonNull final EncryptedBook book,
                                   @NonNull final TrackData routeData,
                                   @NonNull final RouteLayer routeLayer) {
        routeItems.put(book, routeData, routeLayer);
    }

    public TrackLayer getTrackItem(@NonNull final EncryptedBook book,
                                   @NonNull final TrackData trackData) {
        return trackItems.get(book, trackData);
    }

    public final void setTrackItem(@NonNull final EncryptedBook book,
                                   @NonNull final TrackData trackData,
                                   @NonNull final TrackLayer trackLayer) {
        trackItems.put(book, trackData, trackLayer);
    }

    /**
     * Only tracks and routes count here; markers and location are ignored, and a book mapped to an
     * empty list counts as empty. Example: tracks {book: []} with no routes gives true.
     */
    public boolean isEmpty() {
        for (final List<TrackData> trackList : tracks.values()) if (!trackList.isEmpty()) return false;
        for (final List<TrackData> trackList : routes.values()) if (!trackList.isEmpty()) return false;
        return true;
    }

    @NonNull
    public UpdatePolicy getLocateMode() {
        return UpdatePolicy.AUTO;
    }

    @NonNull
    public final ProviderLocation getLocation() {
        return location;
    }

    /**
     * A null location is stored as ProviderLocation.NULL, so getLocation never returns null; the
     * flag is raised even when the same location is set again.
     */
    public final void setLocation(@Nullable final ProviderLocation location) {
        markChanged(LOCATION_CHANGE_FLAG);
        this.location = null == location ? ProviderLocation.NULL : location;
    }

    public final boolean isLocating() {
        return locating;
    }

    /**
     * Unlike setLocation this raises no change flag; MapDrawerPage's controls delegate reads it as
     * the locked state.
     */
    public final void setLocating(final boolean locating) {
        this.locating = locating;
    }

}
