/*
 * Edit-state model for a stored route that carries its own route data plug, handed out through
 * RouteProvider. It is built either from a URI alone, which leaves the plug empty, or from an open
 * book, a route item and route data.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.ui.gps.GpsDataPlug;
import com.melvario.yomemory.common.book.ui.gps.GpsObjEditState;

public class RouteEditModel extends GpsObjEditState<GpsItem.LoadedRoute> implements RouteProvider {
    @NonNull
    private final GpsDataPlug.RouteDataPlug route = new GpsDataPlug.RouteDataPlug();

    public RouteEditModel(@Nullable Uri uri) {
        super(uri);
    }

    public RouteEditModel(boolean isMultipleBook, @NonNull BookAccessor book, @NonNull GpsItem.LoadedRoute route,
                          @NonNull GpsDataPlug.RouteDataPlug routeData) {
        super(isMultipleBook, book, route);
        // The caller's plug is passed to setData on this model's own final plug, so getRoute keeps
        // returning one object.
        this.route.setData(routeData);
    }

    @Override
    @NonNull
    public GpsDataPlug.RouteDataPlug getRoute() {
        return route;
    }
}
