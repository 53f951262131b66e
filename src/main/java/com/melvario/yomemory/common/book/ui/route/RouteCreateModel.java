/*
 * Wraps freshly recorded track data in a route data plug and exposes it through RouteProvider, so
 * route screens read a new route the same way as an edited one.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.ui.gps.GpsDataPlug;
import com.melvario.yomemory.common.book.ui.gps.GpsPageBase;

import org.melvario.mvc.Model;

public class RouteCreateModel extends GpsPageBase<GpsDataPlug.RouteDataPlug> implements RouteProvider {

    public RouteCreateModel(@NonNull final TrackData trackData) {
        super(new GpsDataPlug.RouteDataPlug(trackData));
        // The data is already in hand, so the status starts at NORMAL.
        setStatus(Model.LoadState.NORMAL);
    }

    @NonNull
    @Override
    public GpsDataPlug.RouteDataPlug getRoute() {
        return getGpsDataPlug();
    }
}
