/*
 * SAX service for GPX track files. The intent's "timezone" extra becomes a time shifter kept in
 * TrackParams. createReader builds a GpxReader from that shifter, the GPS offset converter, the
 * accept flags and the single TrackRecorder. TrackRecorder writes points to the book's track data
 * table and saves each stretch of points as a route in the track object table. A new route starts
 * when two points are more than four hours apart, and the open route is saved when a file ends. A
 * track element's name and description, kept from onTrackEnd, are applied to the next route saved.
 */
package com.melvario.yomemory.common.service;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.gps.GpsDataAccess;
import com.melvario.yomemory.common.book.gps.GpsDataAccess.PointInserter;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackDataTableManager;
import com.melvario.yomemory.common.book.gps.TrackObjTable;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.book.gps.TrackTableManager;

import org.melvario.location.ProviderLocation;
import org.melvario.location.TimedLocation;
import org.melvario.model.MapEntry;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.g.export.GpxHandler.CoordinateConverter;
import org.melvario.g.export.GpxHandler.TimeShifter;
import org.melvario.g.export.GpxHandler.TimeShifter.IdentityTimeShifter;
import org.melvario.g.export.GpxHandler.TimeShifter.MinuteOffsetTimeShifter;
import org.melvario.g.export.GpxReader;
import org.melvario.g.export.WaypointInfo;
import org.melvario.g.time.IsoTimeFormats;

/**
 * parse track data with sax.
 */
public class TrackFileParseService extends SaxFileParseService {

    /**
     * One recorder per service instance, reused for every file, so its totalDistance spans the
     * whole import.
     */
    private final TrackRecorder recorder = new TrackRecorder();

    @Override
    protected ParseParams newModel(Intent intent, ParseParams params) {
        return createTrackParams(intent, params);
    }

    /**
     * Both sources read tables from the current model's book config, so they work only once a
     * TrackParams model exists.
     */
    @NonNull
    @Override
    public TrackTableManager getEditSource() {
        return getObjTable();
    }

    @NonNull
    @Override
    public GpsDataAccess getPointSource() {
        return getDataTable();
    }

    public TrackFileParseService() {
        super("TrackFileParseService");
    }

    protected TrackParams createTrackParams(Intent intent, ParseParams params) {
        try {
            String tz = intent.getStringExtra("timezone");
            final TimeShifter timeFix;
            // A missing or empty value gives the identity shifter; otherwise the value, read as a
            // long with 0 as fallback, is cast to int for MinuteOffsetTimeShifter.
            if (ObjectUtils.isEmpty(tz)) {
                timeFix = new IdentityTimeShifter();
            } else {
                final int offset = (int) ObjectUtils.toLong(tz, 0L);
                timeFix = new MinuteOffsetTimeShifter(offset);
            }
            return new TrackParams(timeFix, params);
        } catch (Exception e) {
			LogUtil.error(getName(), "start parse gpx file failed", e);
        }
        return null;
    }

    @Override
    protected PointProcessor getProcessor() {
        return recorder;
    }

    @NonNull
    @Override
    protected GpxReader createReader() {
        final TrackParams params = (TrackParams) getModel();
        // Reads the model's offset, shifter and accept flags, so it must run after the model is
        // created.
        return new GpxReader(CoordinateConverter.of(params.gpsOffset), params
                .timeFix, recorder, params.pointAccept, params.routeAccept,
                params.trackAccept);
    }

    @NonNull
    public TrackObjTableManager getObjTable() {
        return ((TrackParams) getModel()).bookContext.getBookConfig().getTable(
                TrackObjTableManager.class);
    }

    @NonNull
    public TrackDataTableManager getDataTable() {
        return ((TrackParams) getModel()).bookContext.getBookConfig().getTable(
                TrackDataTableManager.class);
    }

    @NonNull
    @Override
    public String getName() {
        return "TrackFileParseService";
    }

    /**
     * A copy of the base parse settings plus the time shifter built from the intent.
     */
    public static class TrackParams extends ParseParams {
        private final TimeShifter timeFix;

        public TrackParams(@NonNull TimeShifter timeFix, @NonNull ParseParams params) {
            super(params);
            this.timeFix = timeFix;
        }
    }

    private class TrackRecorder extends PointProcessor {
        // route info
        private GpsItem.NewRoute route;
        // the name and description of the track element that ended, kept until its route is saved
        private WaypointInfo trackInfo;

        @Override
        protected long recordPoint(@NonNull TimedLocation tl) {
            final long time = tl.getTime();
            final double lat = tl.getLatitude();
            final double lon = tl.getLongitude();
            final float alt = (float) tl.getAltitude();
            // lastTime 0 means no previous point in this file. Example: lastTime 1,000,000 and
            // time 15,500,000 differ by 14,500,000 ms, which exceeds 14,400,000, so this point
            // opens a new route.
            if (0 != lastTime && (time - lastTime) > splitIntervalMillis) {
                // if split then treat as start
                final int len = distances.length;
                // The distance levels are cleared and the point is stored with distance 0 and the
                // same fixed value as a file's first point.
                for (int d = 0; d < len; d++) {
                    distances[d] = 0;
                }
                final PointInserter inserter = getInserter();
                final long id = inserter.insertPointRow(time, lat, lon, alt, 0,
                        300000000.0f);
                // Saved before the start fields change, so the route spans from the old start to
                // the point before the gap; the split point then becomes the new start.
                saveRoute();
                startTime = time;
                startLat = lat;
                startLon = lon;
                startAlt = alt;
                distance = 0;
                return id;
            }
            return super.recordPoint(tl);
        }

        @Override
        protected void finish(boolean success) {
            // if no more point, but it's a movement
            if (0 != startTime && 0 != lastTime) {
                saveRoute();
            }
            super.finish(success);
        }

        /**
         * save new route.
         */
        private long saveRoute() {
            // If start and end format to the same date, the name shows that date and both hours;
            // otherwise it shows the two dates.
            final String date = IsoTimeFormats.formatByFlags(startTime, true, false);
            final String endDate = IsoTimeFormats.formatByFlags(lastTime, true, false);

            final String name;
            if (date.equals(endDate)) {
                // same date
                name = getString(R.string.track_info_name_datetime_format,
                        date, IsoTimeFormats.formatHour(startTime),
                        IsoTimeFormats.formatHour(lastTime));
            } else {
                name = getString(R.string.track_info_name_period_format,
                        date, endDate);
            }

            final String info = getString(R.string.track_info_name_period_format,
                    IsoTimeFormats.formatHour(startTime),
                    IsoTimeFormats.formatHour(lastTime));
            // distance and totalDistance come from GeoMath.distanceMeters, so dividing by 1000
            // gives kilometers, e.g. 12,345 m becomes 12.345.
            final String desc = getString(R.string.track_info_desc_pattern, info,
                    distance / 1000, totalDistance / 1000);

            final ProviderLocation start = new ProviderLocation(startTime,
                    startLat, startLon, startAlt);
            final ProviderLocation end = new ProviderLocation(lastTime,
                    lastLat, lastLon, lastAlt);
            // Replaced on every save; applyWaypointInfo updates whichever route was saved last.
            route = new GpsItem.NewRoute(name, desc, start, end);
			LogUtil.debug(getName(), "split point: " + lastTime + " - " + name, null);

            final BookAccessor book = getBook();
            final BookContext context = book.getBookConfig();

            // If the insert throws, id stays -1; it is still set on the route object and returned.
            long id = -1;
            try {
                id = getObjTable().accept(route);
            } catch (Exception ignored) {
            }
            route.getObject().setId(id);
            context.getPageBook().findPagesInRange(book, startTime, lastTime);
            final TrackDataTableManager dataTable = context
                    .getTable(TrackDataTableManager.class);
            dataTable.markUnset(startTime);
            dataTable.markUnset(lastTime);
            // Cleared after use, so a track's name and description go to one route only.
            applyWaypointInfo(trackInfo);
            trackInfo = null;
            return id;
        }

        /**
         * Empty, so waypoints reaching this recorder store nothing.
         */
        @Override
        public void of(@NonNull WaypointInfo wp) {
        }

        /**
         * The track element's name and description go to its route, which is saved at the next gap
         * or at the file's end. The reader reuses its info, so a copy is kept.
         */
        @Override
        public void onTrackEnd(@NonNull WaypointInfo wp) {
            trackInfo = new WaypointInfo();
            trackInfo.name = wp.name;
            trackInfo.desc = wp.desc;
        }

        private void applyWaypointInfo(WaypointInfo wp) {
            // Nothing happens before the first route is saved or when the info has no name.
            if (null == route) {
                return;
            }
            if (null == wp || ObjectUtils.isEmpty(wp.name)) {
                return;
            }
            final TrackObjTableManager objTable = getObjTable();
            // The name is written only if no row already has it; the description is written
            // whenever it is non-empty.
            if (!objTable.getExists().hasRowWith(TrackObjTable.TRACK_NAME, wp.name)) {
                objTable.updateFields(route, MapEntry.of(TrackObjTable.TRACK_NAME, wp.name));
            }
            if (!ObjectUtils.isEmpty(wp.desc)) {
                objTable.updateFields(route, MapEntry.of(TrackObjTable.TRACK_DESC, wp.desc));
            }
        }
    }

}
