/*
 * Stores and reads GPS track items, each row holding a begin and an end location (time, latitude,
 * longitude, altitude and address as JSON) plus a name and description in columns chosen by the
 * table. accept inserts a new row. updateStartLocation and updateEndLocation rewrite one end and
 * change the in-memory item only after the write succeeds, while updateLocations writes both ends.
 * findByDay and search filter on the begin and end times. Rows are turned back into items by a
 * subclass of the inner TrackMapper, which rebuilds both ProviderLocations and parses the stored
 * addresses before calling create.
 */
package com.melvario.yomemory.common.book.gps;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvario.yomemory.common.book.exception.BookStateException;

import org.melvario.model.TimedKey;
import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.TableDefinition;
import org.melvario.a.query.Operator;
import org.melvario.a.query.SelectBase.TableSelect;
import org.melvario.db.CursorReader.ListReader;
import org.melvario.location.AddressInfo;
import org.melvario.location.ProviderLocation;
import org.melvario.mvc.Named;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TrackTableManager
 *
 * @param <TBL> table type
 * @param <T>   object type
 */
public abstract class TrackTableManager<TBL extends GpsTable, T extends GpsItem> extends AbstractTableManager<TBL, T>
        implements Named {

    public TrackTableManager(TBL table) {
        super(table);
    }

    /**
     * save data to db
     *
     * @param item GpsInfo item
     * @return saved object id
     */
    public long accept(@NonNull final T item) {
        // Name and description go into the columns the table names as its begin and end columns,
        // so the same code serves every GpsTable subclass. Both locations are dereferenced, so the
        // item must carry a begin and an end location.
        final ProviderLocation begin = item.getBeginLocation();
        final ProviderLocation end = item.getEndLocation();

        final Gson gson = new Gson();
        final AddressInfo beginAddress = begin.getAddressDetail();
        final AddressInfo endAddress = end.getAddressDetail();

        final Map<ColumnDef, Object> values = new HashMap<ColumnDef, Object>(10);
        values.put(table.getBeginColumn(), item.getName());
        values.put(table.getEndColumn(), item.getDesc());
        values.put(GpsTable.BEGIN_TIME, begin.getTime());
        values.put(GpsTable.BEGIN_LAT, begin.getLatitude());
        values.put(GpsTable.BEGIN_LON, begin.getLongitude());
        values.put(GpsTable.BEGIN_ALT, begin.getAltitude());
        // An AddressInfo.NULL address is stored as an empty string, which TrackMapper reads back
        // as a null address.
        values.put(GpsTable.BEGIN_ADDRESS, AddressInfo.NULL == beginAddress ? "" : gson.toJson(beginAddress));
        values.put(GpsTable.END_TIME, end.getTime());
        values.put(GpsTable.END_LAT, end.getLatitude());
        values.put(GpsTable.END_LON, end.getLongitude());
        values.put(GpsTable.END_ALT, end.getAltitude());
        values.put(GpsTable.END_ADDRESS, AddressInfo.NULL == endAddress ? "" : gson.toJson(endAddress));

        // Returns insertObject's result for this item and these values.
        return insertObject(item, values);
    }

    /**
     * find data by day,
     *
     * @param day the time,
     * @return the last result of the day if has, or {@code null} if missing
     */
    @Nullable
    public T findByDay(long day) {
        // Only tracks lying wholly inside the day count: begin at or after day and end before day
        // plus one day. Example: day = 86400000 matches begin from 86400000 on with end below
        // 172800000. Ordering by begin time makes the returned last element the match that starts
        // latest. Errors are logged and give null.
        try {
            // 86400000L: one day in milliseconds
            final List<T> result = listByFilter(new TableSelect(table)
                            .whereCompare(GpsTable.BEGIN_TIME, Operator.LARGER_OR_EQUAL, day)
                            .whereCompare(GpsTable.END_TIME, Operator.SMALLER, day + 86400000L)
                            .orderBy(GpsTable.BEGIN_TIME)
            );
            if (result.isEmpty()) {
                return null;
            }
            return result.get(result.size() - 1);
        } catch (Exception e) {
            LogUtil.warn(getName(), "query track info failed", e);
            return null;
        }

    }

    /**
     * Missing bounds default to 0 and Long.MAX_VALUE, so search("x") covers all times and
     * search("x", t) everything from t on; values after the second are ignored. A track matches
     * when it begins at or after time1 and ends at or before time2.
     */
    public List<T> search(String keyword, long... timeRange) {
        final long time1 = timeRange.length > 0 ? timeRange[0] : 0, time2 = timeRange.length > 1 ? timeRange[1] :
                Long.MAX_VALUE;
        try {
            final TableSelect tableSelect = new TableSelect(table)
                    .whereCompare(GpsTable.BEGIN_TIME, Operator.LARGER_OR_EQUAL, time1)
                    .whereCompare(GpsTable.END_TIME, Operator.SMALLER_OR_EQUAL, time2)
                    .orderBy(GpsTable.BEGIN_TIME);
            // The keyword filters the name column (the table's begin column) with LIKE; a null or
            // empty keyword skips this filter.
            if (!ObjectUtils.isEmpty(keyword)) {
                tableSelect.whereCompare(table.getBeginColumn(), Operator.LIKE, "%" + keyword + "%");
            }
            return listByFilter(tableSelect);
        } catch (Exception e) {
            // Errors are logged under getName() and give an empty list.
            LogUtil.warn(getName(), "query track info failed", e);
            return new ArrayList<T>();
        }
    }

    /**
     * Rewrites only the begin columns; the item's begin location is replaced only when
     * updateObject reports success, so a failed write leaves the item as it was.
     */
    public boolean updateStartLocation(@NonNull final T track, @NonNull final ProviderLocation begin) {
        final Map<ColumnDef, Object> values = new HashMap<>();
        values.put(GpsTable.BEGIN_TIME, begin.getTime());
        values.put(GpsTable.BEGIN_LON, begin.getLongitude());
        values.put(GpsTable.BEGIN_LAT, begin.getLatitude());
        values.put(GpsTable.BEGIN_ALT, begin.getAltitude());
        final AddressInfo beginAddress = begin.getAddressDetail();
        // AddressInfo.NULL is mapped to an empty string as it is in accept().
        values.put(GpsTable.BEGIN_ADDRESS, AddressInfo.NULL == beginAddress ? "" : new Gson().toJson(beginAddress));
        if (updateObject(track, values)) {
            track.setBeginLocation(begin);
            return true;
        }
        return false;
    }

    /**
     * Mirrors updateStartLocation for the end columns, with the same empty-string form for
     * AddressInfo.NULL.
     */
    public boolean updateEndLocation(@NonNull final T track, @NonNull final ProviderLocation end) {
        final Map<ColumnDef, Object> values = new HashMap<>();
        values.put(GpsTable.END_TIME, end.getTime());
        values.put(GpsTable.END_LON, end.getLongitude());
        values.put(GpsTable.END_LAT, end.getLatitude());
        values.put(GpsTable.END_ALT, end.getAltitude());
        final AddressInfo endAddress = end.getAddressDetail();
        values.put(GpsTable.END_ADDRESS, AddressInfo.NULL == endAddress ? "" : new Gson().toJson(endAddress));
        if (updateObject(track, values)) {
            track.setEndLocation(end);
            return true;
        }
        return false;
    }

    public boolean updateLocations(@NonNull final T track) {
        // A track whose plug id is TimedKey.ZERO_ID is refused with BookStateException before any
        // write.
        if (TimedKey.ZERO_ID.longValue() == track.getPlug().getId()) {
            throw new BookStateException();
        }
        final ProviderLocation begin = track.getBeginLocation();
        final ProviderLocation end = track.getEndLocation();
        // Writes the times and coordinates of both ends in one update; the address columns are not
        // included, so stored addresses stay as they are.
        final Map<ColumnDef, Object> values = new HashMap<>();
        values.put(GpsTable.BEGIN_TIME, begin.getTime());
        values.put(GpsTable.BEGIN_LON, begin.getLongitude());
        values.put(GpsTable.BEGIN_LAT, begin.getLatitude());
        values.put(GpsTable.BEGIN_ALT, begin.getAltitude());
        values.put(GpsTable.END_TIME, end.getTime());
        values.put(GpsTable.END_LON, end.getLongitude());
        values.put(GpsTable.END_LAT, end.getLatitude());
        values.put(GpsTable.END_ALT, end.getAltitude());
        return updateObject(track, values);
    }

    /**
     * Inner, non-static class, so each mapper is bound to a manager instance and can log under
     * that manager's getName().
     */
    public abstract class TrackMapper extends ListReader<T> {
        protected TrackMapper(@NonNull TBL table) {
            super(table);
        }

        @Override
        public T readItem(@NonNull Map<ColumnDef, Integer> propsMapping, @NonNull final Cursor cursor) {
            // The table is cast to GpsTable to find which columns hold the name and description.
            final GpsTable table = (GpsTable) getTable();
            final long authorGid = cursor.getLong(propsMapping.get(BaseObjectTable.authorGid));
            final long id = cursor.getLong(propsMapping.get(TableDefinition.ID_COLUMN));
            final long objGid = cursor.getLong(propsMapping.get(BaseObjectTable.objGid));
            final String name = cursor.getString(propsMapping.get(table.getBeginColumn()));
            final String desc = cursor.getString(propsMapping.get(table.getEndColumn()));
            final long begin_time = cursor.getLong(propsMapping.get(GpsTable.BEGIN_TIME));
            final double begin_lat = cursor.getDouble(propsMapping.get(GpsTable.BEGIN_LAT));
            final double begin_lon = cursor.getDouble(propsMapping.get(GpsTable.BEGIN_LON));
            // Altitudes are read as float, while latitude and longitude are read as double.
            final float begin_alt = cursor.getFloat(propsMapping.get(GpsTable.BEGIN_ALT));
            final long end_time = cursor.getLong(propsMapping.get(GpsTable.END_TIME));
            final double end_lat = cursor.getDouble(propsMapping.get(GpsTable.END_LAT));
            final double end_lon = cursor.getDouble(propsMapping.get(GpsTable.END_LON));
            final float end_alt = cursor.getFloat(propsMapping.get(GpsTable.END_ALT));
            final ProviderLocation begin = new ProviderLocation(begin_time, begin_lat, begin_lon, begin_alt);
            final ProviderLocation end = new ProviderLocation(end_time, end_lat, end_lon, end_alt);

            final Gson gson = new Gson();
            final String beginAddressString = cursor.getString(propsMapping.get(GpsTable.BEGIN_ADDRESS));
            final String endAddressString = cursor.getString(propsMapping.get(GpsTable.END_ADDRESS));

            // Empty address strings become null addresses. Both parses share one try, so malformed
            // JSON in the begin address also skips setting the end address; the error is logged
            // and the item is still built.
            try {
                begin.setAddress(null, ObjectUtils.isEmpty(beginAddressString) ? null : gson.fromJson
                        (beginAddressString, AddressInfo.class));
                end.setAddress(null, ObjectUtils.isEmpty(endAddressString) ? null : gson.fromJson(endAddressString,
                        AddressInfo.class));
            } catch (JsonSyntaxException e) {
                LogUtil.error(TrackTableManager.this.getName(), "load address detail failed", e);
            }

            // The subclass builds the concrete item from the row's ids, its name and description,
            // and the two rebuilt locations.
            return create(objGid, id, authorGid, name, desc, begin, end);
        }

        protected abstract T create(long objGid, long id, long authorGid, @NonNull String name, String desc,
                                    @NonNull ProviderLocation begin, @NonNull ProviderLocation end);
    }
}
