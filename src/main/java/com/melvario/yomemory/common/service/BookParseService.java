/*
 * Base for services that read a location file into a book. createParams turns the start intent
 * into ParseParams, which subclasses wrap through newModel, and getBook and getBookId read the
 * book from that model. PointProcessor is the per-file listener fed by the reader: begin opens a
 * point inserter, onPoint records each point and tracks start, last and altitude values, and
 * finish closes the inserter and resets per-file state.
 */
package com.melvario.yomemory.common.service;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookHolder;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.exception.BookOpenException;
import com.melvario.yomemory.common.book.gps.GpsDataAccess.PointInserter;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.ui.gps.GpsEditDataSource;

import org.melvario.location.GeoMath;
import org.melvario.location.GpsOffset;
import org.melvario.location.TimedLocation;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.g.export.GpxHandler.ExportListener;

import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public abstract class BookParseService<M extends ParseParams> extends
        ModelIntentService implements BookHolder,
        GpsEditDataSource {

    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms, that is four hours.
     */
    protected final long splitIntervalMillis = 4 * 60 * 60 * 1000;

    @Override
    public long getBookId() {
        return ((ParseParams) getModel()).getBookId();
    }

    @Override
    @NonNull
    public final BookAccessor getBook() {
        BookAccessor bookContext = ((ParseParams) getModel()).bookContext;
        // A model without an accessor surfaces here as BookOpenException carrying the book id, so
        // callers never receive null.
        if (bookContext == null) {
            throw new BookOpenException(((ParseParams) getModel()).bookGid);
        }
        return bookContext;
    }

    public BookParseService(String name) {
        super(name);
    }

    @Nullable
    @Override
    protected FileTaskState createModel(Intent intent) {
        return createParams(intent);
    }

    /**
     * parse intent args, create task parameters.
     *
     * @param intent task start intent
     * @return task information
     */
    @Nullable
    protected M createParams(Intent intent) {
        // Returns null when the book id equals EncryptedBook.DEFAULT_ID or the path is empty; any
        // exception, including failure to open the book for editing, is logged and also yields
        // null.
        try {
            final long id = intent.getLongExtra("book", EncryptedBook.DEFAULT_ID);
            if (EncryptedBook.DEFAULT_ID == id) {
                return null;
            }
            final String path = intent.getStringExtra("path");
            if (ObjectUtils.isEmpty(path)) {
                return null;
            }
            String gpsOffsetName = intent.getStringExtra("gps_offset");
            // ParseParams replaces a null offset with GpsOffset.NONE.
            GpsOffset gpsOffset = GpsOffset.forName(gpsOffsetName);
            // Point and route elements default to off and tracks to on, so an intent without these
            // extras imports only tracks.
            boolean pointAccept = intent.getBooleanExtra("point",
                    false);
            boolean routeAccept = intent.getBooleanExtra("route",
                    false);
            boolean trackAccept = intent.getBooleanExtra("track",
                    true);
            final BookAccessor b = BookFactory.editBook(id);
            return newModel(intent, new ParseParams(id, b, path, gpsOffset,
                    pointAccept, routeAccept, trackAccept));
        } catch (Exception e) {
			LogUtil.error(getName(), "start parse gpx file failed", e);
        }
        return null;
    }

    protected abstract M newModel(Intent intent, ParseParams params);

    protected abstract class PointProcessor implements ExportListener {
        /**
         * distances[d] accumulates meters since the last time level d reached its threshold
         * sampleDistances[d]; both arrays have the same length.
         */
        final int[] sampleDistances = TrackData.sampleDistances();
        final float[] distances = new float[sampleDistances.length];
        long startTime, lastTime;
        double startLat, startLon, startAlt, lastLat, lastLon, lastAlt,
                lastValidAlt;
        double distance = 0, totalDistance = 0;
        int pointCount = 0, batchCount = 0;
        private PointInserter inserter;

        /**
         * Created on first use and kept, since finish does not drop it, so one inserter serves
         * every file this processor handles.
         */
        PointInserter getInserter() {
            if (null == inserter) {
                inserter = getPointSource().newPointInserter();
            }
            return inserter;
        }

        /**
         * Must run before the file's points arrive, because onPoint writes through the inserter
         * opened here.
         */
        protected void begin() {
            postFileBegin();
            getInserter().open();
        }

        @Override
        public void onPoint(@NonNull TimedLocation tl) {
            // The first point of a file becomes the route start; last values are zeroed so
            // recordPoint and the split check see no previous point.
            if (pointCount == 0) {
                startTime = tl.getTime();
                startLat = tl.getLatitude();
                startLon = tl.getLongitude();
                startAlt = tl.getAltitude();
                lastTime = 0;
                lastLat = 0;
                lastLon = 0;
                lastAlt = 0;
            }
            // Called before the last values are updated, so recordPoint sees the previous point in
            // lastLat, lastLon and lastTime.
            final long id = recordPoint(tl);
            final ParseParams params = (ParseParams) getModel();
            if (null != params.getCurrentStatus()) {
                if (-1 == id) {
                    params.getCurrentStatus().failedPoint++;
                } else {
                    params.getCurrentStatus().successPoint++;
                }
                params.getCurrentStatus().currentPoint = pointCount;
            }
            // Commits in chunks: batchCount reaches 1000 after the 1000th point, so the first
            // close happens on point 1001 and holds 1001 rows; after the reset each later batch
            // holds 1000.
            if (1000 <= batchCount) {
                getInserter().close(true);
                getInserter().open();
                postProcess();
                batchCount = 0;
            }
            lastTime = tl.getTime();
            lastLat = tl.getLatitude();
            lastLon = tl.getLongitude();
            lastAlt = tl.getAltitude();
            // An altitude of exactly 0 counts as unknown. lastValidAlt is not reset by finish, so
            // it can carry into the next file.
            if (0 == lastAlt) {
                // use last altitude if it is unknown altitude.
                lastAlt = lastValidAlt;
            } else {
                lastValidAlt = lastAlt;
            }
            batchCount++;
            pointCount++;
        }

        /**
         * record the point.
         *
         * @param tl location to be recorded
         * @return id of the inserted row, -1 if it was not recorded
         */
        protected long recordPoint(@NonNull TimedLocation tl) {
            final long time = tl.getTime();
            final double lat = tl.getLatitude();
            final double lon = tl.getLongitude();
            final float alt = (float) tl.getAltitude();
            // The first point of a file has no previous point to measure from.
            final float dist = pointCount == 0 ? 0 : GeoMath.distanceMeters(lastLat, lastLon, lat,
                    lon);
            // Each point adds its distance to levels from 0 upward until one reaches its
            // threshold. That level is reset and its threshold becomes the duration, and every
            // higher level is zeroed. If no level is reached, duration stays the last threshold.
            // Example with thresholds {10, 100}: distances {8, 95} plus 5 m gives level 0 = 13 ≥
            // 10, so it resets, duration is 10 and level 1 becomes 0.
            float duration = sampleDistances[sampleDistances.length - 1];
            if (pointCount == 0) {
                // A file's first point gets the fixed value 300000000 and leaves the distance
                // levels unchanged.
                duration = 300000000.0f;
            } else {
                boolean next = false;
                for (int d = 0; d < distances.length; d++) {
                    if (!next) {
                        distances[d] += dist;
                        if (distances[d] >= sampleDistances[d]) {
                            distances[d] = 0;
                            duration = sampleDistances[d];
                            next = true;
                        }
                    } else {
                        distances[d] = 0;
                    }
                }
            }
            final long id = getInserter().insertPointRow(time, lat, lon, alt,
                    dist, duration);
            // distance is the current route's length and is reset by finish and by a split.
            // totalDistance is never reset here, so it spans every file this processor handles.
            distance += dist;
            totalDistance += dist;
            return id;
        }

        /**
         * Resets per-file fields but keeps totalDistance and lastValidAlt.
         */
        protected void finish(boolean success) {
            getInserter().close(success);
            pointCount = 0;
            batchCount = 0;
            startTime = 0;
            startLat = 0;
            startLon = 0;
            startAlt = 0;
            lastTime = 0;
            lastLat = 0;
            lastLon = 0;
            lastAlt = 0;
            distance = 0;
            Arrays.fill(distances, 0);
        }

    }
}
