/*
 * Controller for route statistics, shown through RouteStatsPage. It cannot be built from a URI,
 * because createModel always throws, so its RouteCreateModel has to reach it some other way.
 * loadData only sets EMPTY or NORMAL from the number of points in the route the model already
 * holds.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.YomController;
import com.melvario.yomemory.common.book.gps.TrackData;

import org.melvario.mvc.Model;

public class RouteStatPage extends YomController {

    // ============================================
    // region MVC functions.
    // ============================================

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public RouteCreateModel createModel(Uri uri) {
        // Every call throws, whatever the URI.
        throw new IllegalArgumentException("cannot create by uri");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RouteStatsPage createMvcView() {

        return new RouteStatsPage(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadData() {
        RouteCreateModel m = (RouteCreateModel) getControllerModel();
        TrackData route = m.getRoute().getData();
        // Two or fewer points count as empty: 2 points give EMPTY and 3 give NORMAL.
        if (route.length <= 2) {
            m.setStatus(Model.LoadState.EMPTY);
        } else {
            m.setStatus(Model.LoadState.NORMAL);
        }
        notifyChange("loadData");
    }

    // ============================================
    // endregion MVC functions.
    // ============================================

    // ============================================
    // region override activity classes.
    // ============================================

    /**
     * Gets the page name.
     *
     * @return page name
     */
    @Override
    @NonNull
    public String getPageName() {
        return "RouteStat";
    }

    // ============================================
    // endregion override activity classes.
    // ============================================
}
