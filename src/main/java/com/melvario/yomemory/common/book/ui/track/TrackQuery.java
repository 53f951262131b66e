/*
 * Page model that turns a map URI into lists of route, track and photo ids plus time spans, then
 * holds the track, route and photo data loaded for them. The constructor parses only when the
 * inherited status is NEED_LOAD and a URI exists; an all-empty query, a bad id or an unparseable
 * time makes it INVALID. A "*" id parameter adds an all-time span and sets the matching showAll
 * flag. The add methods record data and mark which kind changed using the bit tags 1, 2 and 4.
 */
package com.melvario.yomemory.common.book.ui.track;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.mvc.Model;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.TimeSpan;
import org.melvario.g.time.TimeUtil;

/**
 * Model of photo and track data
 */
public class TrackQuery extends BookDependentPageModel {

    public static final String PARAM_PHOTO = "photo";
    public static final String PARAM_TRACK = "track";
    public static final String PARAM_ROUTE = "route";
    public static final String PARAM_TIME = "time";

    /**
     * The tags are distinct powers of two, so they do not overlap and can be combined as bits.
     */
    public static final int ROUTE_CHANGED_TAG = 1;
    public static final int TRACK_CHANGED_TAG = 2;
    public static final int PHOTO_CHANGED_TAG = 4;

    private final List<Long> allPhotoId = new ArrayList<>();
    @SuppressLint("UseSparseArrays")
    private final Map<Long, PhotoBookItem> photoData = new HashMap<>();

    private final List<Long> allTrackId = new ArrayList<>();
    private final List<TrackData> trackList = new ArrayList<>();

    private final List<Long> allRouteId = new ArrayList<>();
    private final List<TrackData> routeList = new ArrayList<>();

    private final List<TimeSpan> allTime = new ArrayList<>();

    /**
     * Final, so every constructor path assigns all three, including the early returns.
     */
    final boolean showAllRoute;
    final boolean showAllTrack;
    final boolean showAllPhoto;

    public TrackQuery(@Nullable final Uri uri) {
        super(uri);
        // Models not waiting to load, or built without a URI, parse nothing and show nothing.
        if (Model.LoadState.NEED_LOAD != getStatus() || uri == null) {
            showAllRoute = showAllTrack = showAllPhoto = false;
            return;
        }
        final String routeIds = uri.getQueryParameter(PARAM_ROUTE);
        final String trackIds = uri.getQueryParameter(PARAM_TRACK);
        final String photoIds = uri.getQueryParameter(PARAM_PHOTO);
        final String times = uri.getQueryParameter(PARAM_TIME);
        // With none of route, track, photo or time present there is nothing to query, so the model
        // is INVALID.
        if (ObjectUtils.isEmpty(routeIds) && ObjectUtils.isEmpty(trackIds) && ObjectUtils.isEmpty(photoIds) &&
                ObjectUtils.isEmpty(times)) {
            showAllRoute = showAllTrack = showAllPhoto = false;
            setStatus(Model.LoadState.INVALID);
            return;
        }
        showAllRoute = parseIdParam(routeIds, this, allRouteId);
        showAllTrack = parseIdParam(trackIds, this, allTrackId);
        showAllPhoto = parseIdParam(photoIds, this, allPhotoId);
        // A malformed id in any parameter has already set INVALID; the times are then not parsed.
        if (Model.LoadState.INVALID == getStatus()) {
            return;
        }
        if (!ObjectUtils.isEmpty(times)) {
            final List<TimeSpan> timeSpans = TimeUtil.parseRanges(times);
            // A time value that yields no ranges makes the whole query INVALID rather than
            // unbounded.
            if (timeSpans.isEmpty()) {
                setStatus(Model.LoadState.INVALID);
                return;
            }
            CollectionUtils.addCollectionItems(allTime, timeSpans);
        }
        // Reset to NEED_LOAD only after every parameter parsed.
        setStatus(Model.LoadState.NEED_LOAD);
    }

    /**
     * Returns true only for "*"; explicit ids fill target and return false. For example "3,5"
     * gives [3,5], and "3," gives [3] because split drops trailing empty strings, while ",3" or
     * "3,x" fail to parse, empty the list and set INVALID.
     */
    private static boolean parseIdParam(@Nullable final String idString,
                                        @NonNull final TrackQuery model,
                                        @NonNull final List<Long> target) {
        if (ObjectUtils.isEmpty(idString)) {
            return false;
        }
        if ("*".equals(idString)) {
            // Each "*" parameter adds its own span from 0 to Long.MAX_VALUE, so track=* and
            // route=* together leave two identical spans in allTime.
            model.allTime.add(new TimeSpan(0, Long.MAX_VALUE));
            return true;
        }
        final String[] ids = idString.split(",");
        try {
            for (String id : ids) {
                target.add(Long.parseLong(id));
            }
            return false;
        } catch (NumberFormatException ignored) {
            target.clear();
            model.setStatus(Model.LoadState.INVALID);
            return false;
        }
    }

    @NonNull
    public Long[] getAllRouteIds() {
        // Returns a new array each time; changing it does not affect the model.
        return allRouteId.toArray(new Long[allRouteId.size()]);
    }

    @NonNull
    public Long[] getAllTrackIds() {
        return allTrackId.toArray(new Long[allTrackId.size()]);
    }

    @NonNull
    public Long[] getAllPhotoIds() {
        return allPhotoId.toArray(new Long[allPhotoId.size()]);
    }

    public Collection<PhotoBookItem> getPhotoData() {
        // Map values view: it reflects later addPhoto calls, holds one item per id, and is in no
        // defined order.
        return photoData.values();
    }

    @NonNull
    public TimeSpan[] getAllTime() {
        return allTime.toArray(new TimeSpan[allTime.size()]);
    }

    public Collection<TrackData> getRouteList() {
        // Returns the model's own list, not a copy.
        return routeList;
    }

    public Collection<TrackData> getTrackList() {
        return trackList;
    }

    public void addRoute(@NonNull final TrackData route) {
        markChanged(ROUTE_CHANGED_TAG);
        routeList.add(route);
    }

    public void addTrack(@NonNull final TrackData track) {
        markChanged(TRACK_CHANGED_TAG);
        trackList.add(track);
    }

    public void addPhoto(final long id, @NonNull final PhotoBookItem item) {
        markChanged(PHOTO_CHANGED_TAG);
        // Adding the same id again replaces the earlier item.
        photoData.put(id, item);
    }
}
