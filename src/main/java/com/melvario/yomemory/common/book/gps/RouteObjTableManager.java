/*
 * Keeps route segments in route_obj and splits them. Reads go through RouteObjFactory, a
 * TrackMapper whose create hook turns the parsed ids, name, description and end locations into a
 * GpsItem.LoadedRoute. splitRoute cuts a stored route at a point recorded in route_data. It moves
 * the old route's end to that point, then inserts a new route from the point to the old end, and
 * puts the old end back if the insert fails.
 */
package com.melvario.yomemory.common.book.gps;

import android.support.annotation.NonNull;

import org.melvario.db.CursorReader;
import org.melvario.db.TableManager;
import org.melvario.db.DatabaseException;
import org.melvario.location.GeoMath;
import org.melvario.location.ProviderLocation;
import org.melvario.util.ObjectUtils;

public class RouteObjTableManager extends TrackTableManager<RouteObjTable, GpsItem.LoadedRoute> {

    /**
     * Inner, non-static mapper, so each instance is tied to this manager.
     */
    private class RouteObjFactory extends TrackTableManager<RouteObjTable, GpsItem.LoadedRoute>.TrackMapper {

        protected RouteObjFactory() {
            super(RouteObjTable.I);
        }

        protected GpsItem.LoadedRoute createRouteSegment(
                long beginGid, long endGid, long trackGid, @NonNull String name, String desc,
                @NonNull ProviderLocation begin, @NonNull ProviderLocation end) {
            return new GpsItem.LoadedRoute(beginGid, endGid, trackGid, name, desc, begin, end);
        }

        @Override
        protected GpsItem.LoadedRoute create(
                long beginGid, long endGid, long trackGid, @NonNull String name, String desc,
                @NonNull ProviderLocation begin, @NonNull ProviderLocation end) {
            return createRouteSegment(beginGid, endGid, trackGid, name, desc, begin, end);
        }

    }

    @NonNull
    @Override
    protected CursorReader.ListReader getQuery() {
        return newMapper();
    }

    public RouteObjTableManager() {
        super(RouteObjTable.I);
    }

    @NonNull
    protected RouteObjFactory newMapper() {
        return new RouteObjFactory();
    }

    @NonNull
    @Override
    public String getName() {
        return "RouteObjTableManager";
    }

    /**
     * Preconditions: no route may already begin at timeOfPoint, the time must lie strictly inside
     * the route, and route_data must hold a point at that time. For a route from 1000 to 5000,
     * 1000 and 5000 are rejected, and 3000 is accepted if a point exists there. Returns the new
     * second half, or null if shortening the original fails.
     */
    public GpsItem.LoadedRoute splitRoute(@NonNull GpsItem.LoadedRoute route, long timeOfPoint, String division) {

        //check
        TableManager.Exists exists = new TableManager.Exists();
        // begin_time carries a unique key, so a second route starting at this time could not be
        // inserted later.
        if (exists.hasRowWith(RouteObjTable.BEGIN_TIME, timeOfPoint)) {
            throw new IllegalArgumentException("route is exists:" + timeOfPoint);
        }
        long beginTime = route.getBeginLocation().getTime();
        long endTime = route.getEndLocation().getTime();
        if (timeOfPoint <= beginTime || timeOfPoint >= endTime) {
            throw new IllegalArgumentException(
                    "route split point " + timeOfPoint
                            + " is not in route range: " + "[" + beginTime + ", " + endTime + "]"
            );
        }

        RouteDataTableManager routeDataTableManager = getBook().getTable(RouteDataTableManager.class);
        ProviderLocation newEnd = routeDataTableManager.queryPoint(timeOfPoint);
        if (null == newEnd) {
            throw new IllegalArgumentException("split point not exists: " + timeOfPoint);
        }
        // Fallback titles are longitude then latitude, each formatted by GeoMath.format and joined
        // by a comma.
        String originBeginTitle = GeoMath.format(newEnd.getLongitude()) + ","
                + GeoMath.format(newEnd.getLatitude());

        String originEndTitle = GeoMath.format(route.getEndLocation().getLongitude()) + ","
                + GeoMath.format(route.getEndLocation().getLatitude());

        //name
        String name;
        if (ObjectUtils.isEmpty((CharSequence) division)) {
            name = originBeginTitle + " -> " + originEndTitle;
        } else {
            name = division;
        }
        // Each side of the description uses the location's address when it is non-empty, and
        // otherwise the coordinate title.
        String desc = (!ObjectUtils.isEmpty((CharSequence) newEnd.getAddress()) ? newEnd.getAddress() : originBeginTitle)
                + " -> "
                + (!ObjectUtils.isEmpty((CharSequence) route.getEndLocation().getAddress()) ? route.getEndLocation().getAddress() : originEndTitle);
        GpsItem.LoadedRoute newLoadedRoute = new GpsItem.LoadedRoute(name, desc, newEnd, route.getEndLocation());

        ProviderLocation oldEnd = route.getEndLocation();
        // The original is shortened first; if that fails, nothing has been written and null is
        // returned.
        if (!updateEndLocation(route, newEnd)) {
            return null;
        }
        long gid = accept(newLoadedRoute);
        // A non-positive gid means the insert failed; the old end is restored before throwing.
        if (gid <= 0) {
            updateEndLocation(route, oldEnd);
            throw new DatabaseException("add split point failed", null);
        }
        return newLoadedRoute;
    }

}
