/*
 * Abstract table definition shared by GPS point tables: each row stores an author gid, a
 * timestamp, latitude, longitude and altitude, plus a point distance and a sample distance.
 * Subclasses supply only the table name, and the timestamp is a unique key, so a table holds at
 * most one point per time.
 */
package com.melvario.yomemory.common.book.gps;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;
import org.melvario.db.TableDefinition;

abstract public class LocationTable extends TableDefinition {

    public static final ColumnDef AUTHOR_GID = new ColumnDef("author_gid", ColumnType.ID);
    public final static ColumnDef LOC_TIME = new ColumnDef("loc_time", ColumnType.TIME);

    public final static ColumnDef LOC_LAT = new ColumnDef("loc_lat", ColumnType.REAL);
    public final static ColumnDef LOC_LON = new ColumnDef("loc_lon", ColumnType.REAL);
    /**
     * Altitude and the two distance columns default to "0", so rows inserted without them still
     * get a value.
     */
    public final static ColumnDef LOC_ALT = new ColumnDef("loc_alt", ColumnType.REAL, false, "0", null);

    public final static ColumnDef LOC_DIST = new ColumnDef("loc_dist", ColumnType.REAL, false, "0", null);
    public final static ColumnDef SAMPLE_DIST = new ColumnDef("sample_dist", ColumnType.REAL, false, "0", null);

    protected LocationTable(String tableName) {
        super(tableName);
        // Uses ID_COLUMN as the primary key before any other column is added.
        super.setPrimaryKey(ID_COLUMN, false);
        addColumn(AUTHOR_GID);
        addColumn(LOC_TIME);

        addColumn(LOC_LAT);
        addColumn(LOC_LON);
        addColumn(LOC_ALT);

        addColumn(LOC_DIST);
        addColumn(SAMPLE_DIST);
        addUniqueKey(LOC_TIME);
    }

}
