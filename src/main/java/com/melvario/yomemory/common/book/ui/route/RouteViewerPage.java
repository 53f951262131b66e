/*
 * Shows a stored route in tabs through RouteViewerTabs. loadData reads the target route and builds
 * its track between its begin and end times, and the toolbar shows the route name once loading
 * succeeded, or a fixed map title before that. As an ArgumentsBuilderProvider the page lets
 * BundleProvider build fragment arguments: a new model is made from a fragment request, and the
 * request is kept in the model's fling-to-border plug. postFragmentEvent later reads that request
 * back and posts it with a count on the default EventBus.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.RouteDataTableManager;
import com.melvario.yomemory.common.book.gps.RouteObjTableManager;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.ui.ArgumentsBuilder;
import com.melvario.yomemory.common.book.ui.ArgumentsBuilderProvider;
import com.melvario.yomemory.common.book.ui.gps.AbstractGpsObjPage;
import com.melvario.yomemory.common.util.SwipeUtil;

import org.simple.eventbus.EventBus;
import org.melvario.mvc.Model;

public class RouteViewerPage extends AbstractGpsObjPage
        implements ArgumentsBuilderProvider {
    /**
     * The same instance is returned on every getArgumentsBuilder call.
     */
    private BundleProvider bundleProvider = new BundleProvider();
    // ============================================
    // region MVC functions.
    // ============================================

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public RouteViewerModel createModel(Uri uri) {
        return new RouteViewerModel(uri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RouteViewerTabs createMvcView() {
        return new RouteViewerTabs(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadData() {

        super.loadData();
        RouteViewerModel m = (RouteViewerModel) getControllerModel();
        final GpsItem route = m.getTargetInfo();
        if (null == route) {
            // Without a target route the load is marked failed and no track is built.
            m.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            notifyChange("loadData");
            return;
        }

        final TrackData t = getPointSource().buildTrack(true, 0,
                                           route.getBeginLocation().getTime(),
                                           route.getEndLocation().getTime());
        m.getRoute().setData(t);
        // Set to NORMAL whatever the track's length, so an empty track is still shown as loaded.
        m.setStatus(Model.LoadState.NORMAL);

        notifyChange("loadData");
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        RouteEditModel m = (RouteEditModel) getControllerModel();
        // Any state other than NORMAL, such as a failed load, gets the fixed map title; only
        // NORMAL shows the route's name.
        if (Model.LoadState.NORMAL != m.getStatus()) {
            toolbar.setTitle(R.string.ui_route_map);
            return true;
        } else {
            updateTitle();
            return true;
        }
    }

    /**
     * The item is read without a null check. NORMAL status, which leads here from
     * onCreateToolbarMenu, is set only after loadData found a non-null item.
     */
    void updateTitle() {
        final Toolbar tb = getToolbar();
        // Without a toolbar there is no title to update.
        if (null == tb) {
            return;
        }
        tb.setTitle(((RouteViewerModel) getControllerModel()).getTargetInfo().getName());
    }

    // ============================================
    // endregion MVC functions.
    // ============================================

    // ============================================
    // region book dependency.
    // ============================================

    /**
     * Get book object access.
     *
     * @return route object access.
     */
    @Override
    @NonNull
    public RouteObjTableManager getEditSource() {
        // Looked up from the book config on each call.
        return getBook().getBookConfig().getTable(RouteObjTableManager.class);
    }

    /**
     * Get book data access.
     *
     * @return route data access.
     */
    @Override
    @NonNull
    public RouteDataTableManager getPointSource() {
        return getBook().getBookConfig().getTable(RouteDataTableManager.class);
    }

    // ============================================
    // endregion book dependency.
    // ============================================

    // ============================================
    // region override activity classes.
    // ============================================

    /**
     * Gets the page name.
     *
     * @return the page name
     */
    @Override
    @NonNull
    public String getPageName() {
        return "RouteViewer";
    }

    @Override
    public ArgumentsBuilder getArgumentsBuilder() {
        return bundleProvider;
    }

    void postFragmentEvent(int count) {
        FragmentFactory.FragmentRequest request =
                ((RouteViewerModel) getControllerModel()).getFlingToBorderModelPlug().getRequest();
        // Only a model built through BundleProvider carries a request; for any other model nothing
        // is posted.
        if (null == request)
            return;
        // The count is passed on unchanged together with the request.
        EventBus.getDefault().post(new SwipeUtil.FragmentRequestEntry(request, count));
    }

    protected class BundleProvider implements ArgumentsBuilder {
        @Override
        public Bundle createArguments(@NonNull FragmentFactory.FragmentRequest routeRequest) {
            // The new model's URI is derived from the request, and storing the request in its plug
            // is what lets postFragmentEvent find it later on the page that receives this model.
            RouteViewerModel m = RouteViewerPage.this.createModel(FragmentFactory.buildUri(routeRequest));
            m.getFlingToBorderModelPlug().setRequest(routeRequest);
            return RouteViewerPage.this.createModelArguments(RouteViewerPage.this, m);
        }
    }

    // ============================================
    // endregion override activity classes.
    // ============================================
}
