/*
 * Common accessor for a route data plug, implemented by RouteCreateModel and RouteEditModel.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.gps.GpsDataPlug;

public interface RouteProvider {
    @NonNull
    GpsDataPlug.RouteDataPlug getRoute();
}
