/*
 * Holds one TrackData that is never null: TrackData.NULL stands in when nothing is set or null is
 * passed. The two subclasses mark whether the data is a route or a track. Each adds a setData
 * overload that copies the data out of another plug of the same kind.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.gps.TrackData;

public class GpsDataPlug {

    @NonNull
    private TrackData data = TrackData.NULL;

    private GpsDataPlug() {
    }

    private GpsDataPlug(@NonNull final TrackData data) {
        this.data = data;
    }

    @NonNull
    public TrackData getData() {
        return data;
    }

    public void setData(@Nullable final TrackData data) {
        this.data = data == null ? TrackData.NULL : data;
    }

    public static class RouteDataPlug extends GpsDataPlug {
        public RouteDataPlug() {
        }

        public RouteDataPlug(@NonNull final TrackData data) {
            super(data);
        }

        /**
         * An overload, not an override. A null plug clears the data to TrackData.NULL through
         * super.setData(null).
         */
        public void setData(@Nullable final RouteDataPlug data) {
            super.setData(data == null ? null : data.getData());
        }
    }

    public static class TrackDataPlug extends GpsDataPlug {
        public TrackDataPlug() {
        }

        public TrackDataPlug(@NonNull final TrackData data) {
            super(data);
        }

        public void setData(@Nullable final TrackDataPlug data) {
            super.setData(data == null ? null : data.getData());
        }
    }
}
