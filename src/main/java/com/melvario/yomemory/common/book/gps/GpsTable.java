/*
 * Declares the column definitions shared by GPS object tables: a time, latitude, longitude,
 * altitude and address for each end of a track or route. Subclasses pass in the table name and
 * descriptor, and through getBeginColumn and getEndColumn name the columns that serve as the begin
 * and end reference.
 */
package com.melvario.yomemory.common.book.gps;

import android.support.annotation.NonNull;

import org.melvario.model.TypeDescriptor;
import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;

/**
 * Gps object table
 *
 */
public abstract class GpsTable extends BaseObjectTable {

    /**
     * Each BEGIN_ column has an END_ twin with the same type and options, so both ends of an item
     * are stored alike.
     */
    public static final ColumnDef BEGIN_TIME = new ColumnDef("begin_time", ColumnType.TIME);
    public static final ColumnDef BEGIN_LAT = new ColumnDef("begin_lat", ColumnType.REAL);
    public static final ColumnDef BEGIN_LON = new ColumnDef("begin_lon", ColumnType.REAL);
    public static final ColumnDef BEGIN_ALT = new ColumnDef("begin_alt", ColumnType.REAL, false,
            "0", null);
    public static final ColumnDef BEGIN_ADDRESS =
            new ColumnDef("begin_address", ColumnType.STRING, true, null, null);

    public static final ColumnDef END_TIME = new ColumnDef("end_time", ColumnType.TIME);
    public static final ColumnDef END_LAT = new ColumnDef("end_lat", ColumnType.REAL);
    public static final ColumnDef END_LON = new ColumnDef("end_lon", ColumnType.REAL);
    public static final ColumnDef END_ALT = new ColumnDef("end_alt", ColumnType.REAL, false, "0",
            null);
    public static final ColumnDef END_ADDRESS =
            new ColumnDef("end_address", ColumnType.STRING, true, null, null);

    /**
     * @param tableName table name
     * @param descriptor descriptor
     */
    protected GpsTable(final String tableName, @NonNull final TypeDescriptor descriptor) {
        super(tableName, descriptor);
    }

    /**
     * @return begin reference column
     */
    @NonNull
    public abstract ColumnDef getBeginColumn();

    /**
     * @return end reference column
     */
    @NonNull
    public abstract ColumnDef getEndColumn();
}
