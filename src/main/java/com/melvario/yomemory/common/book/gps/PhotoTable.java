/*
 * Defines the single photo_obj table for PHOTO objects, with the source file, the width and
 * height, a description, and the location time, latitude, longitude and altitude.
 */
package com.melvario.yomemory.common.book.gps;

import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;

/**
 * photo table
 */
public final class PhotoTable extends BaseObjectTable {
    public static final ColumnDef sourceFile = new ColumnDef("source_file", ColumnType.STRING),
            photoWidth = new ColumnDef("photo_width", ColumnType.INT),
            photoHeight = new ColumnDef("photo_height", ColumnType.INT),
            photoDesc = new ColumnDef("photo_desc", ColumnType.TEXT, true, null, null),
            locTime = new ColumnDef("loc_time", ColumnType.TIME),
            locLat = new ColumnDef("loc_lat", ColumnType.REAL),
            locLon = new ColumnDef("loc_lon", ColumnType.REAL),
            locAlt = new ColumnDef("loc_alt", ColumnType.REAL, false, "0", null);

    /**
     * Single shared instance; the private constructor keeps other code from creating more.
     */
    public static final PhotoTable INSTANCE = new PhotoTable();

    private PhotoTable() {
        super("photo_obj", ObjectType.PHOTO);
        addColumn(photoWidth);
        addColumn(photoHeight);
        addColumn(sourceFile);
        addColumn(photoDesc);
        addColumn(locTime);
        addColumn(locLat);
        addColumn(locLon);
        addColumn(locAlt);
        // sourceFile is a unique key, so two photo rows cannot share the same source file.
        addUniqueKey(new ColumnDef[]{sourceFile});
    }
}
