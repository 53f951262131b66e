/*
 * Reads points of the track_data table through GpsDataAccess. Both query methods pass true as the
 * second flag of the shared track queries, where RouteDataTableManager passes false, and that flag
 * is the only difference between the two managers.
 */
package com.melvario.yomemory.common.book.gps;

import android.support.annotation.NonNull;

public class TrackDataTableManager extends GpsDataAccess<TrackDataTable> {

    public TrackDataTableManager() {
        super(TrackDataTable.I);
    }

    @NonNull
    public final TrackData queryPoints(boolean withAltitude, float precision, @NonNull GpsItem track) {
        return super.queryTrack(withAltitude, true, precision, track);
    }

    @Override
    @NonNull
    public final TrackData buildTrack(boolean withAltitude, float precision, long startTime, long endTime) {
        return super.queryTrackBetween(withAltitude, true, precision, startTime, endTime);
    }

    @NonNull
    @Override
    public String getName() {
        return "TrackDataTableManager";
    }

}
