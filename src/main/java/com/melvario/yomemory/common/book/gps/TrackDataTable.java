/*
 * Singleton location table named track_data; all its columns and behaviour come from
 * LocationTable.
 */
package com.melvario.yomemory.common.book.gps;

public class TrackDataTable extends LocationTable {

    public static final TrackDataTable I = new TrackDataTable("track_data");

    private TrackDataTable(String table) {
        super(table);
    }
}
