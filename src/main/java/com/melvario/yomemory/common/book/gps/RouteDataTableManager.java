/*
 * Reads points of the route_data table through GpsDataAccess. Both query methods pass false as the
 * second flag of the shared track queries, where TrackDataTableManager passes true, and that flag
 * is the only difference between the two managers.
 */
package com.melvario.yomemory.common.book.gps;

import android.support.annotation.NonNull;

public class RouteDataTableManager extends GpsDataAccess<RouteDataTable> {

    public RouteDataTableManager() {
        super(RouteDataTable.I);
    }

    @NonNull
    public final TrackData queryPoints(boolean withAltitude, float precision, @NonNull GpsItem route) {
        return super.queryTrack(withAltitude, false, precision, route);
    }

    @Override
    @NonNull
    public final TrackData buildTrack(boolean withAltitude, float precision, long startTime, long endTime) {
        return super.queryTrackBetween(withAltitude, false, precision, startTime, endTime);
    }

    @NonNull
    @Override
    public String getName() {
        return "RouteDataTableManager";
    }

}
