/*
 * Static helpers that read one book's tables to answer object-level questions: which related
 * objects and files an object has, which GPS tracks or routes fall in time spans or are linked to
 * an object, and whether the book has GPS data worth syncing. Each call takes the BookContext (or
 * BookAccessor) and fetches the table managers it needs from it, so no state is kept between
 * calls. Route features are gated on the book factory id being at least 4, while plain track data
 * is not gated that way.
 */
package com.melvario.yomemory.common.book.gps;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.addon.RouteAddon;
import com.melvario.yomemory.common.addon.TrackAddon;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.context.BookContext;

import org.melvario.db.ObjectRelationTableManager;
import org.melvario.g.time.TimeSpan;
import org.melvario.model.DynamicObject;
import org.melvario.model.IdentifiedObject;
import org.melvario.model.MutableObject;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.ObjectKey;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.YoClass;
import org.melvario.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookHelper {

    /**
     * Turns a slash-separated id path into longs, dropping whatever comes before the first slash:
     * "/12/34" gives {12, 34}. A null or empty path, or one with no slash, gives an empty array; a
     * non-numeric segment makes Long.parseLong throw NumberFormatException.
     */
    @NonNull
    public static long[] parseLongs(@Nullable String path) {
        if (ObjectUtils.isEmpty(path)) {
            return new long[0];
        }
        final String[] strings = path.split("/");
        // Sized one less than the split count because index 0 is skipped.
        final long[] longs = new long[strings.length - 1];
        for (int i = 1; i < strings.length; i++) {
            longs[i - 1] = Long.parseLong(strings[i]);
        }
        return longs;
    }

    @NonNull
    public static String joinLongs(@Nullable long[] longPath) {
        // Null and empty arrays map to "" here, so the joiner only ever sees at least one element.
        if (longPath == null || 0 == longPath.length) {
            return "";
        }
        return ObjectUtils.Joiner.buildLongPath(longPath);
    }

    @NonNull
    public static <T extends IdentifiedObject> TaggedData<T> collectEntries(@NonNull BookContext bookContext,
                                                                            @NonNull T object) {
        // Relations of the object, keyed by the related object's type and id; the string values of
        // the map are not used below.
        final Map<ObjectKey, String> relation = bookContext
                .getTable(ObjectRelationTableManager.class)
                .getRelationMap(object.getObject().getEntity(), object.getObject().getId());
        final List<DynamicObject> books = new ArrayList<>();
        for (final Map.Entry<ObjectKey, String> entry : relation.entrySet()) {
            final ObjectKey key = entry.getKey();
            final String key_type = key.getType();
            // Related types with no store in this book cannot be loaded, so they are skipped
            // instead of failing.
            if (null == bookContext.getStore(key_type)) {
                continue;
            }
            // Objects that the cache cannot find are dropped as well, so the result may hold fewer
            // entries than the relation map.
            final DynamicObject book = bookContext.getCache().loadObjectById(key_type, key.getId());
            if (null == book) {
                continue;
            }
            books.add(book);
        }

        return new TaggedData<T>(object, books);
    }

    @NonNull
    public static List<FileBookItem> queryFiles(@NonNull BookContext bookContext,
                                                @SuppressWarnings("TypeMayBeWeakened") @NonNull MutableObject.MutableObjectHolder object,
                                                @NonNull String... relations) {

        // Selects the FILE rows joined to the object through any of the given relation names and
        // maps each row with a FileRowMapper bound to this book's meta.
        return bookContext.getTable(ObjectRelationTableManager.class)
                .selectJoinedObjects(object.getObject().getEntity(),
                        object.getObject().getId(), ObjectType.FILE, FileTable.INSTANCE,
                        new FileTableManager.FileRowMapper(bookContext.getMeta()),
                        relations);
    }

    /**
     * Produces one TrackData per track route found in each span, in span order; a route matched by
     * two spans is added twice, since results are not merged across spans.
     */
    public static List<TrackData> loadTracksInRange(@NonNull BookContext bookContext, boolean simplify,
                                                    float precision, @NonNull TimeSpan... durations) {
        final TrackDataTableManager trackData = bookContext.getTable(TrackDataTableManager.class);
        final TrackObjTableManager trackObjs = bookContext.getTable(TrackObjTableManager.class);

        List<TrackData> tracks = new ArrayList<>();
        for (TimeSpan duration : durations) {
            final long start = duration.getMin();
            final long end = duration.getMax();
            // The null first argument leaves the search limited only by the start and end times.
            for (GpsItem.NewRoute route : trackObjs.search(null, start, end)) {
                tracks.add(trackData.queryPoints(simplify, precision, route));
            }
        }
        return tracks;
    }

    public static List<TrackData> loadSampledTracks(@NonNull BookContext bookContext, boolean simplify,
                                                    float precision) {
        // Books whose factory id is below 4 yield an empty list without touching the route tables.
        if (bookContext.getFactory().getId() < 4) {
            return new ArrayList<>();
        }
        final RouteDataTableManager routeData = bookContext.getTable(RouteDataTableManager.class);
        final RouteObjTableManager routeObjs = bookContext.getTable(RouteObjTableManager.class);
        final List<GpsItem.LoadedRoute> routes = routeObjs.listAll();
        List<TrackData> tracks = new ArrayList<>();
        // Every stored route is loaded, each becoming one TrackData in listAll order.
        for (final GpsItem route : routes) {
            tracks.add(routeData.queryPoints(simplify, precision, route));
        }
        return tracks;
    }

    @Nullable
    public static GpsItem findRoute(@NonNull BookContext bookContext,
                                    @NonNull MutableObject.MutableObjectHolder object) {
        // Each early return below yields null: factory id below 4, an entity that is not a
        // YoClass, no "Route" addon, an empty route URL, a URL that does not parse, or no matching
        // route.
        if (bookContext.getFactory().getId() < 4) {
            return null;
        }
        final TypeDescriptor entity = object.getObject().getEntity();
        if (!YoClass.class.isInstance(entity)) {
            return null;
        }
        // Casts the holder itself, so the object passed in must also be a DynamicObject whenever
        // its entity is a YoClass.
        final DynamicObject dynamicObject = (DynamicObject) object;
        final RouteAddon routeAddon = (RouteAddon) ((YoClass) entity).findAddon("Route");
        if (null == routeAddon) {
            return null;
        }
        final String routeUrl = routeAddon.getRouteUrl(dynamicObject);
        if (ObjectUtils.isEmpty(routeUrl)) {
            return null;
        }

        final ObjectDescriptor descriptor = ObjectDescriptor.ObjectDescriptors.parse(routeUrl);
        if (descriptor == null) {
            return null;
        }
        final GpsItem referred = bookContext.getTable(RouteObjTableManager.class).findObjectByRef(descriptor);
        // A route whose end location time is zero or negative is treated as not found.
        if (null == referred || referred.getEndLocation().getTime() <= 0L) {
            return null;
        }

        return referred;
    }

    @Nullable
    public static TrackData findRouteTrack(@NonNull BookContext bookContext, @NonNull MutableObject.MutableObjectHolder object) {
        // Reuses findRoute, so every condition that makes findRoute return null also makes this
        // return null.
        final GpsItem route = findRoute(bookContext, object);
        if (null == route) {
            return null;
        }
        final RouteDataTableManager routeData = bookContext.getTable(RouteDataTableManager.class);
        // Reads route points between the route's begin and end location times.
        return routeData.queryTrackBetween(false, false, 0F, route.getBeginLocation().getTime(), route.getEndLocation()
                .getTime());
    }

    @Nullable
    public static TimeSpan getTimeRange(@NonNull BookAccessor bookConfig, @NonNull DynamicObject object) {

        // Picks how to read the time range by the store owner's id; ids other than 3 and 4 have no
        // range.
        switch (bookConfig.getStore().getOwner().getId()) {
            case 3:
                final com.melvario.yomemory.v3.book.page.BookInfo book
                        = ((com.melvario.yomemory.v3.book.page.BookContext) bookConfig)
                        .getPageStoreV3().getInfo();
                // The v3 book must have info and a parent, and its app info must match the
                // object's entity, otherwise no range applies.
                if (null == book || null == book.parent
                        || !ObjectUtils.equalsSafe(book.appInfo, object.getObject().getEntity())) {
                    return null;
                }
                // Start time is read from the object through the parent's value; zero or negative
                // means the object has no usable time.
                final Long start = book.parent.value.readTime(object);
                if (start <= 0L) {
                    return null;
                }
                // one day from the day start
                return new TimeSpan(start, start + 86400000L);

            case 4:
                final YoClass clazz = object.getObject().getEntity();
                // A class without a "Track" addon has no range; otherwise the addon works out the
                // range from the object.
                final TrackAddon trackAddon = (TrackAddon) clazz.findAddon("Track");
                if (null == trackAddon) {
                    return null;
                }
                return trackAddon.getTimeRange(object);

            default:
                return null;
        }
    }

    @Nullable
    public static TrackData findTrackByRange(@NonNull BookAccessor bookConfig, @NonNull MutableObject.MutableObjectHolder object) {
        // Non-YoClass entities are rejected first, so getTimeRange only receives objects whose
        // entity is a YoClass.
        if (!YoClass.class.isInstance(object.getObject().getEntity())) {
            return null;
        }
        final TimeSpan duration = getTimeRange(bookConfig, (DynamicObject) object);
        if (duration == null) {
            return null;
        }
        final TrackDataTableManager trackData = bookConfig.getBookConfig().getTable(TrackDataTableManager.class);
        // Queries track data for the whole span, min to max.
        return trackData.queryTrackBetween(true, true, 0f, duration.getMin(), duration.getMax());
    }

    /**
     * Non-empty track data alone is enough; route data is consulted only when the factory id is at
     * least 4, so older books with only route rows report false.
     */
    public static boolean isSyncNeeded(@NonNull BookContext book) {
        if (!book.getTable(TrackDataTableManager.class).isEmpty()) {
            return true;
        }
        if (book.getFactory().getId() < 4) {
            return false;
        }
        if (!book.getTable(RouteDataTableManager.class).isEmpty()) {
            return true;
        }
        return false;
    }

}
