/*
 * Describes the route_obj singleton table for ROUTE objects: name and description columns,
 * followed by the begin and end time, position, altitude and address columns from GpsTable. Begin
 * time, end time and name each form a separate unique key, so no two routes may share any one of
 * them.
 */
package com.melvario.yomemory.common.book.gps;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;

public class RouteObjTable extends GpsTable {

    public static final ColumnDef ROUTE_NAME = new ColumnDef("route_name", ColumnType.STRING);
    public static final ColumnDef ROUTE_DESC = new ColumnDef("route_desc", ColumnType.TEXT);

    public static final RouteObjTable I = new RouteObjTable();


    private RouteObjTable() {
        super("route_obj", ObjectType.ROUTE);

        addColumn(ROUTE_NAME);
        addColumn(ROUTE_DESC);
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
        addUniqueKey(new ColumnDef[]{ROUTE_NAME});
    }

    /**
     * The begin and end columns reported here are the name and description, not the time columns.
     */
    @NonNull
    @Override
    public ColumnDef getBeginColumn() {
        return ROUTE_NAME;
    }

    @NonNull
    @Override
    public ColumnDef getEndColumn() {
        return ROUTE_DESC;
    }

}
