/*
 * Stores timestamped GPS points for one location table and turns a time range of them into track
 * data, with statistics when asked. Points are written one at a time through insertPoint, or in
 * bulk through a PointInserter: its open call compiles an insert statement and starts a
 * transaction, and its close call ends both. Each point's time also serves as its row id.
 * queryTrackBetween reads points in time order through queryGpsCursor and fills per-point arrays;
 * with statistics it groups them into segments that close once their distance reaches 500 (the
 * last may be shorter), and their grades and speeds feed up, flat and down figures.
 */
package com.melvario.yomemory.common.book.gps;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.ui.track.TrackStatistics;
import com.melvario.yomemory.common.book.ui.track.TrackStatistics.StatValue;
import com.melvario.yomemory.common.sport.SportType;
import com.melvario.yomemory.common.database.Author;

import org.melvario.model.MapEntry;
import org.melvario.db.ColumnDef;
import org.melvario.db.CursorReader.ListReader;
import org.melvario.db.DatabaseManager;
import org.melvario.db.TableDefinition;
import org.melvario.db.TableManager;
import org.melvario.a.query.Condition;
import org.melvario.a.query.BindableStatement.InsertValues;
import org.melvario.a.query.SelectBase;
import org.melvario.location.ProviderLocation;
import org.melvario.mvc.Named;
import org.melvario.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.melvario.a.query.Operator.LARGER_OR_EQUAL;
import static org.melvario.a.query.Operator.SMALLER_OR_EQUAL;

/**
 * GPS data control
 *
 */
public abstract class GpsDataAccess<T extends LocationTable> extends TableManager<T> implements Named {

    /**
     * Supplies every grade and speed limit used by the track statistics below, so changing it
     * changes how segments are classed and which speeds are rejected.
     */
    private static final SportType defaultSport = SportType.MOUNTAIN_BIKE;

    /**
     * Grade above which a segment counts as uphill and below whose negative it counts as downhill;
     * anything between, including exactly at either bound, is flat.
     */
    private static final double flatGrade = defaultSport.getSlope();

    /**
     * @param table location table
     */
    public GpsDataAccess(@NonNull final T table) {
        super(table);
    }

    @NonNull
    @Override
    public DatabaseManager getDatabase() {
        return this.getBook();
    }

    /**
     * @return book context
     */
    @NonNull
    public final BookContext getBook() {
        // Whatever TableManager holds as its database must be a BookContext, or this cast throws
        // ClassCastException for every caller, getDatabase included.
        return (BookContext) super.getDatabase();
    }

    /**
     * Query location point by time
     *
     * @param time time
     * @return nullable
     */
    @Nullable
    public final ProviderLocation queryPoint(final long time) {
        final List<ProviderLocation> list;
        // A failed query is logged and returns null, so callers cannot tell it apart from a time
        // with no stored point.
        try {
            //noinspection unchecked
            list = new Querier().select(this, 0, 1, new LocationMapper<>(this.table),
                    new Condition(LocationTable.LOC_TIME, time));
        } catch (final Exception e) {
            LogUtil.error(this.getName(), "query point failed", e);
            return null;
        }
        if (list.size() <= 0) {
            return null;
        }
        return list.get(0);
    }

    /**
     * @param time time
     * @param lat latitude
     * @param lon longitude
     * @param alt altitude
     * @param distance distance
     * @param sampleDist sample distance
     * @return new insert id
     */
    public final long insertPoint(final long time, final double lat, final double lon,
            final double alt, final double distance, final double sampleDist) {
        final BookContext book = this.getBook();
        final Author author = book.getSchema();
        // The time goes in as both the row id and LOC_TIME, so each timestamp names one row; the
        // author sequence comes from the book's current schema.
        final Map<ColumnDef, Object> map = new HashMap<>();
        map.put(TableDefinition.ID_COLUMN, time);
        map.put(LocationTable.AUTHOR_GID, author.getSequence());
        map.put(LocationTable.LOC_TIME, time);
        map.put(LocationTable.LOC_LAT, lat);
        map.put(LocationTable.LOC_LON, lon);
        map.put(LocationTable.LOC_ALT, alt);
        map.put(LocationTable.LOC_DIST, distance);
        map.put(LocationTable.SAMPLE_DIST, sampleDist);
        return new Inserter().insert(book, this.table, map, 4);
    }

    /**
     * @param id id
     * @param alt altitude
     * @return success
     */
    public final boolean updateAltitude(final long id, final double alt) {
        // Changes only the altitude of the row whose id equals id, which for rows written here is
        // the point's time.
        return new Updater().updateById(this.getBook(), this.getTable(), id,
                MapEntry.of(LocationTable.LOC_ALT, alt));
    }

    /**
     * @param id id
     * @return success
     */
    @SuppressWarnings("WeakerAccess")
    public boolean markUnset(final long id) {
        // queryGpsCursor keeps rows whose SAMPLE_DIST is at least the requested sample distance,
        // so this value lets the row pass every filter up to 300000000.
        return new Updater().updateById(this.getBook(), this.getTable(), id,
                MapEntry.of(LocationTable.SAMPLE_DIST, 300000000L));
    }

    /**
     * @return point inserter
     */
    public final PointInserter newPointInserter() {
        //noinspection ReturnOfInnerClass
        return new PointInserter();
    }

    /**
     * Query track
     *
     * @param withStats whether need calculation of track statistics
     * @param withSpeed whether need speed
     * @param sampleDist sample distance
     * @param track track
     * @return track data
     */
    @NonNull
    protected final TrackData queryTrack(final boolean withStats, final boolean withSpeed,
            final float sampleDist, @NonNull final GpsItem track) {
        // The track's begin and end location times form an inclusive range; the item itself is
        // attached to the result afterwards.
        final TrackData trackData = this.queryTrackBetween(withStats, withSpeed, sampleDist,
                track.getBeginLocation().getTime(), track.getEndLocation().getTime());
        trackData.setGpsInfo(track);
        return trackData;
    }

    /**
     * Query details of given track
     *
     * @param withStats whether need calculation of track statistics
     * @param withSpeed whether need speed
     * @param sampleDist sample distance
     * @param beginTime begin time
     * @param endTime end time
     * @return track details
     */
    @NonNull
    protected final TrackData queryTrackBetween(final boolean withStats, final boolean withSpeed,
            final float sampleDist, final long beginTime, final long endTime) {
        // stats stays null unless withStats; every later use sits behind a withStats check or a
        // null test.
        @Nullable final TrackStatistics stats = withStats ? new TrackStatistics() : null;
        // This check runs before the try block, so a reversed range reaches the caller as an
        // exception instead of becoming an empty TrackData.
        if (beginTime > endTime) {
            throw new IllegalArgumentException(
                    "invalid time period, begin > end: " + beginTime + " > " + endTime);
        }
        Cursor cursor = null;
        try {
            cursor = this.queryGpsCursor(sampleDist, beginTime, endTime);
            // All arrays are sized to the row count, so an empty range yields zero-length arrays;
            // speeds stays null unless withSpeed.
            final int count = cursor.getCount();
            final long[] timestamps = new long[count];
            final double[] latitudes = new double[count];
            final double[] longitudes = new double[count];
            final double[] altitudes = new double[count];
            final float[] distances = new float[count];
            final float[] totalDistances = new float[count];
            final float[] speeds = withSpeed ? new float[count] : null;
            if (count > 0) {
                // segment holds the open segment: ratio is its distance so far, extremeValue its
                // reference altitude, and timestamp the time it began.
                @Nullable final StatValue segment = new StatValue(0.);

                final Map<ColumnDef, Integer> columnIndex = mapColumns(this.table, cursor);

                // i is pre-incremented on each row, so it always equals the current row's index.
                int i = -1;
                double segMinAlt = 0., segMaxAlt = 0., segMidAlt;
                double grade;         // 坡度
                while (cursor.moveToNext()) {

                    timestamps[++i] = cursor.getLong(columnIndex.get(LocationTable.LOC_TIME));
                    latitudes[i] = cursor.getDouble(columnIndex.get(LocationTable.LOC_LAT));
                    longitudes[i] = cursor.getDouble(columnIndex.get(LocationTable.LOC_LON));
                    altitudes[i] = cursor.getFloat(columnIndex.get(LocationTable.LOC_ALT));
                    distances[i] = cursor.getFloat(columnIndex.get(LocationTable.LOC_DIST));

                    // Running sum of step distances: steps 0, 120 and 80 give totals 0, 120 and
                    // 200.
                    totalDistances[i] = (i > 0 ? totalDistances[i - 1] : 0.f) + distances[i];

                    if (!withStats) {
                        continue;
                    }
                    // up and down extremeValue track the highest and lowest altitude of all points
                    stats.up.extremeValue = Math.max(stats.up.extremeValue, altitudes[i]);
                    stats.down.extremeValue = Math.min(stats.down.extremeValue, altitudes[i]);

                    // The first point only seeds the first segment; its own distance is added
                    // neither to the segment nor to distanceTotal.
                    if (i == 0) {
                        segment.extremeValue = altitudes[0];
                        segMinAlt = altitudes[0];
                        segMaxAlt = altitudes[0];
                        segment.timestamp = timestamps[0];
                        continue;
                    }
                    final float currDist = distances[i];

                    segment.ratio += currDist;
                    stats.distanceTotal += distances[i];

                    // 每500米记录一次; the last point closes the segment still open
                    if (segment.ratio < 500) {
                        // While under 500, a point only widens the segment's altitude range. The
                        // point that takes the distance to 500 or more is not folded into that
                        // range; instead it seeds the next segment's range after the reset.
                        segMinAlt = Math.min(segMinAlt, altitudes[i]);
                        segMaxAlt = Math.max(segMaxAlt, altitudes[i]);
                        // The last point falls through even when short of 500, so the final
                        // partial segment is still scored.
                        if (i < count - 1) {
                            continue;
                        }
                    }
                    // Example: reference 100, range 98 to 130 and distance 520 give midpoint 114
                    // and grade 14/520, about 0.027. A zero distance gives a non-finite grade,
                    // which fails the 0.3 test below.
                    segMidAlt = (segMinAlt + segMaxAlt) / 2;

                    grade = (segMidAlt - segment.extremeValue) / segment.ratio;
                    final StatValue segSel = selectSegment(stats, grade);
                    // The distance is credited to the up, flat or down bucket before the rideable
                    // check, so rejected segments still count toward it.
                    segSel.ratio += segment.ratio;

                    // Segments steeper than 0.3 either way, and those leaving through break
                    // rideable, add no speed, moving time, steepest grade or climb; they keep only
                    // the distance credited above.
                    rideable:
                    if (Math.abs(grade) <= 0.3) { // 可以骑的坡度为 30 % 以内

                        if (withSpeed) {
                            // Example: a distance of 500 over a period of 120000 gives
                            // 500*3600/120000 = 15. A zero period makes the speed infinite, which
                            // exceeds any finite limit below and rejects the segment.
                            final long periodTime = timestamps[i] - segment.timestamp;
                            // distance / duration
                            final float speed = (segment.ratio * 3600) / periodTime;//km/h

                            // Uphill segments are rejected above the upslope speed. Flat or
                            // downhill ones are rejected above the flat speed, unless the grade is
                            // negative and the speed stays within the downslope speed.
                            if (grade > flatGrade) {

                                // 大于上坡速度设为无效
                                if (speed > defaultSport.getUpslopeSpeed()) {
                                    break rideable;
                                }
                            } else if (speed > defaultSport.getFlatSpeed() &&
                                    // 即使下坡，但和下坡速度相比太大也排除
                                    (grade >= 0 || speed > defaultSport.getDownslopeSpeed())) {
                                break rideable;
                            }
                            // Only points that close an accepted segment get a speed; all other
                            // entries stay 0.
                            speeds[i] = speed;

                            // In the chosen bucket, elevationMax holds the top speed and timestamp
                            // the accumulated moving time.
                            segSel.elevationMax = Math.max(segSel.elevationMax, speed);

                            // 每小时速度大于3公里才记录为运动时间
                            if (speed > 3) {
                                // Slower segments still set speeds[i] but add no moving time.
                                segSel.timestamp += periodTime;
                                stats.timeSport += periodTime;
                            }
                        }
                        // The sum fields of up and down hold the steepest climb and descent
                        // grade, and elevationMin the summed climb or drop.
                        stats.up.sum = Math.max(stats.up.sum, grade);
                        stats.down.sum = Math.min(stats.down.sum, grade);

                        // Climb and drop are both taken from the reference to the midpoint with
                        // matching signs, so both totals only grow.
                        if (grade >= 0) {
                            stats.up.elevationMin += segMidAlt - segment.extremeValue;
                        } else {
                            stats.down.elevationMin += segment.extremeValue - segMidAlt;
                        }
                    }
                    // The next segment's reference is this segment's midpoint, not this point's
                    // altitude, while its range restarts from this point.
                    segment.ratio = 0;
                    segment.extremeValue = segMidAlt;
                    segment.timestamp = timestamps[i];
                    segMinAlt = altitudes[i];
                    segMaxAlt = altitudes[i];
                }

                // As the first point is the first segment's reference, the last point ends the
                // last segment: it rises or falls from that segment's middle over the last step.
                if (count > 1 && stats != null && 0 == segment.ratio) {
                    // After the loop the last point has closed a segment, so ratio is zero
                    // whenever stats exist and count > 1. Example: midpoint 114 and a last
                    // altitude of 120 over a last step of 40 give a rise of 6 and a grade of 0.15,
                    // adding 6 to the climb.
                    final double rise = altitudes[count - 1] - segment.extremeValue;
                    if (Math.abs(rise / distances[count - 1]) <= 0.3) {
                        if (rise >= 0) {
                            stats.up.elevationMin += rise;
                        } else {
                            stats.down.elevationMin -= rise;
                        }
                    }
                }

                if (count > 1 && stats != null) {

                    // With a single point, no begin or end time is set.
                    stats.timeBegin = timestamps[0];

                    stats.timeEnd = timestamps[timestamps.length - 1];
                }
            }

            @SuppressWarnings("UnnecessaryLocalVariable") final TrackData trackData =
                    new TrackData(beginTime, endTime, null, timestamps, latitudes, longitudes,
                            altitudes, speeds, null);
            trackData.setDistances(distances, totalDistances);
            if (withStats) {
                trackData.setStatData(stats);
            }
            return trackData;
        } catch (final Exception e) {
            LogUtil.warn(this.getName(), String.format(
                    "query gps data failed, beginTime: %1$d, " + "endTime: %2$d", beginTime,
                    endTime), e);
            // Any failure while reading is logged and yields a TrackData holding only the
            // requested range; the cursor is still closed in finally.
            return new TrackData(beginTime, endTime);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Select segment value.
     *
     * @param stats statistics
     * @param grade slop grade
     * @return segment value
     */
    private StatValue selectSegment(@NonNull final TrackStatistics stats, final double grade) {
        final StatValue segSel;
        if (grade > flatGrade) {    // 上坡
            segSel = stats.up;
        } else if (grade < -flatGrade) {   // 下坡
            segSel = stats.down;
        } else {
            segSel = stats.flat;
        }
        return segSel;
    }

    /**
     * Query gps details.
     *
     * @param sampleDist sample distance
     * @param beginTime begin time
     * @param endTime end time
     * @return gps details
     */
    private Cursor queryGpsCursor(final float sampleDist, final long beginTime, final long endTime) {
        // Both time bounds are inclusive. A positive sampleDist also keeps only rows whose
        // SAMPLE_DIST is at least that value, while zero or below reads every point.
        final SelectBase.TableSelect query = new SelectBase.TableSelect(this.table).whereCompare(
                LocationTable.LOC_TIME, beginTime, LARGER_OR_EQUAL)
                .whereCompare(LocationTable.LOC_TIME, endTime, SMALLER_OR_EQUAL);
        if (sampleDist > 0) {
            query.whereCompare(LocationTable.SAMPLE_DIST, sampleDist, LARGER_OR_EQUAL);
        }
        // Time order is required, because the totals, segments and speeds in queryTrackBetween
        // assume each row follows the previous one in time.
        query.orderBy(LocationTable.LOC_TIME);
        // No selection arguments are passed, so the built SQL has to carry the compared values
        // itself.
        return this.getBook().rawQuery(query.build(this.getBook()), (String[]) null);
    }

    /**
     * Build track
     *
     * @param withStats whether need calculation of track statistics
     * @param sampleDist sample distance
     * @param beginTime begin time
     * @param endTime end time
     * @return track
     */
    @NonNull
    public abstract TrackData buildTrack(boolean withStats, float sampleDist, long beginTime,
            final long endTime);

    /**
     * Reads location rows from a cursor
     */
    protected static class LocationMapper<T extends LocationTable> extends ListReader<ProviderLocation> {

        @Override
        @NonNull
        public ProviderLocation readItem(@NonNull final Map<ColumnDef, Integer> mapIndex,
                @NonNull final Cursor cursor) {
            return this.mapLocation(mapIndex, cursor);
        }

        LocationMapper(@NonNull final T table) {
            super(table);
        }

        /**
         * @param mapIndex column name to column index map
         * @param cursor cursor
         * @return location
         */
        @NonNull
        public ProviderLocation mapLocation(@NonNull final Map<ColumnDef, Integer> mapIndex,
                @NonNull final Cursor cursor) {
            // Only time, latitude, longitude and altitude are read. Each of these columns must be
            // in mapIndex, since a missing one fails when its null index is unboxed.
            final long time = cursor.getLong(mapIndex.get(LocationTable.LOC_TIME));
            final double lat = cursor.getDouble(mapIndex.get(LocationTable.LOC_LAT));
            final double lon = cursor.getDouble(mapIndex.get(LocationTable.LOC_LON));
            final float alt = cursor.getFloat(mapIndex.get(LocationTable.LOC_ALT));
            return new ProviderLocation(time, lat, lon, alt);
        }
    }

    /**
     * Shares one compiled statement for each open and close pair. open must come before any
     * insertPointRow call and close after the last one; a close without a prior open fails on the
     * null statement.
     */
    private abstract class StatementHolder {
        SQLiteStatement statement;

        /**
         * Open statement
         */
        public void open() {
            final BookContext book = getBook();
            this.statement = this.createStatement(book);
            book.startTransaction();
        }

        /**
         * Close statement
         *
         * @param successful true if the transaction was successful. False if the transaction should
         * be rolled back
         */
        public void close(final boolean successful) {
            final BookContext book = getBook();
            if (successful) {
                book.markTransactionSuccessful();
            }
            book.endTransaction();
            // The statement is closed and cleared after the transaction ends, so insertPointRow
            // cannot run again until the next open.
            this.statement.close();
            this.statement = null;
        }

        /**
         * Create statement
         *
         * @param book book
         * @return statement
         */
        protected abstract SQLiteStatement createStatement(@NonNull final DatabaseManager book);
    }

    public class PointInserter extends StatementHolder {
        @Override
        protected SQLiteStatement createStatement(@NonNull final DatabaseManager book) {
            // Column order here sets the placeholder order that insertPointRow binds by index, so
            // adding or moving a column means renumbering those binds.
            final InsertValues insert = new InsertValues(table).addColumn(TableDefinition.ID_COLUMN)
                    .addColumn(LocationTable.AUTHOR_GID).addColumn(LocationTable.LOC_TIME)
                    .addColumn(LocationTable.LOC_LAT).addColumn(LocationTable.LOC_LON)
                    .addColumn(LocationTable.LOC_ALT).addColumn(LocationTable.LOC_DIST)
                    .addColumn(LocationTable.SAMPLE_DIST);

            final CharSequence[] parts = insert.toSql(null);
            return book.compileStatement(
                    String.format("INSERT OR IGNORE INTO %1$s (%2$s) VALUES (%3$s)",
                            ((LocationTable) table).tableName, parts[0], parts[1]));
        }

        /**
         * @param time time
         * @param lat latitude
         * @param lon longitude
         * @param alt altitude
         * @param distance distance
         * @param sampleDist sample distance
         * @return row, -1 means failed
         */
        public long insertPointRow(final long time, final double lat, final double lon,
                final double alt, final float distance, final float sampleDist) {
            final Author author = getBook().getSchema();
            // Bindings are cleared so no value from the previous row carries over; positions 1 and
            // 3 both get time, matching the id and LOC_TIME columns.
            this.statement.clearBindings();
            this.statement.bindLong(1, time);
            this.statement.bindLong(2, author.getSequence());
            this.statement.bindLong(3, time);
            this.statement.bindDouble(4, lat);
            this.statement.bindDouble(5, lon);
            this.statement.bindDouble(6, alt);
            this.statement.bindDouble(7, distance);
            this.statement.bindDouble(8, sampleDist);
            // OR IGNORE skips a row that breaks a table constraint instead of failing the batch,
            // and executeInsert then returns -1.
            return this.statement.executeInsert();
        }
    }
}
