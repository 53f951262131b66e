/*
 * Describes the track_obj singleton table for TRACK objects: name and description columns,
 * followed by the begin and end time, position, altitude and address columns from GpsTable. Begin
 * time, end time and name each form a separate unique key, so no two tracks may share any one of
 * them.
 */
package com.melvario.yomemory.common.book.gps;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;

public class TrackObjTable extends GpsTable {

    public static final ColumnDef TRACK_NAME = new ColumnDef("track_name", ColumnType.STRING);
    public static final ColumnDef TRACK_DESC = new ColumnDef("track_desc", ColumnType.TEXT);

    public static final TrackObjTable I = new TrackObjTable();


    private TrackObjTable() {
        super("track_obj", ObjectType.TRACK);

        addColumn(TRACK_NAME);
        addColumn(TRACK_DESC);
        addColumn(BEGIN_TIME);
        addColumn(BEGIN_LAT);
        addColumn(BEGIN_LON);
        addColumn(BEGIN_ALT);
        addColumn(BEGIN_ADDRESS);
        addColumn(END_TIME);
        addColumn(END_LAT);
        addColumn(END_LON);
        addColumn(END_ALT);
        addColumn(END_ADDRESS);

        addUniqueKey(new ColumnDef[]{BEGIN_TIME});
        addUniqueKey(new ColumnDef[]{END_TIME});
        addUniqueKey(new ColumnDef[]{TRACK_NAME});
    }

    /**
     * The begin and end columns reported here are the name and description, not the time columns.
     */
    @NonNull
    @Override
    public ColumnDef getBeginColumn() {
        return TRACK_NAME;
    }

    @NonNull
    @Override
    public ColumnDef getEndColumn() {
        return TRACK_DESC;
    }
}
