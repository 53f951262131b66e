/*
 * Singleton location table named route_data; all its columns and behaviour come from
 * LocationTable.
 */
package com.melvario.yomemory.common.book.gps;

public class RouteDataTable extends LocationTable {

    public static final RouteDataTable I = new RouteDataTable("route_data");

    private RouteDataTable(String table) {
        super(table);
    }

}
