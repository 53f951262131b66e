/*
 * Keeps track segments in track_obj with the same layout as the route manager, minus splitting.
 * Reads go through TrackObjFactory, a TrackMapper whose create hook turns the parsed ids, name,
 * description and end locations into a GpsItem.NewRoute. getQuery hands over a new factory on each
 * call.
 */
package com.melvario.yomemory.common.book.gps;

import android.support.annotation.NonNull;

import org.melvario.db.CursorReader;
import org.melvario.location.ProviderLocation;

public class TrackObjTableManager extends TrackTableManager<TrackObjTable, GpsItem.NewRoute> {

    private class TrackObjFactory extends TrackTableManager<TrackObjTable, GpsItem.NewRoute>.TrackMapper {

        protected TrackObjFactory() {
            super(TrackObjTable.I);
        }

        protected GpsItem.NewRoute createTrackSegment(
                long beginGid, long endGid, long trackGid, @NonNull String name, String desc,
                @NonNull ProviderLocation begin, @NonNull ProviderLocation end) {
            return new GpsItem.NewRoute(beginGid, endGid, trackGid, name, desc, begin, end);
        }

        @Override
        protected GpsItem.NewRoute create(
                long beginGid, long endGid, long trackGid, @NonNull String name, String desc,
                @NonNull ProviderLocation begin, @NonNull ProviderLocation end) {
            return createTrackSegment(beginGid, endGid, trackGid, name, desc, begin, end);
        }

    }

    @NonNull
    @Override
    protected CursorReader.ListReader getQuery() {
        return newMapper();
    }

    public TrackObjTableManager() {
        super(TrackObjTable.I);
    }

    /**
     * Declared with the base TrackMapper type, so callers see only the generic mapper; each call
     * builds a new factory bound to this manager.
     */
    @NonNull
    protected TrackTableManager<TrackObjTable, GpsItem.NewRoute>.TrackMapper newMapper() {
        return new TrackObjFactory();
    }

    @NonNull
    @Override
    public String getName() {
        return "TrackObjTableManager";
    }
}
