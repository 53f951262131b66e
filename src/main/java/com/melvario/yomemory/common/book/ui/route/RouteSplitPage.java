/*
 * Lets the user mark points on a route map and then splits the stored route at those points.
 * loadData builds the track between the route's begin and end times, and drawRoute draws the route
 * line, a marker for every point and a separate layer for chosen split points, then fits the
 * camera. A marker tap reaches onSplitPointTap through SplitPointListener, which toggles the index
 * in the model's split set and updates the selection filter and split layer through
 * updateSplitPoint. confirmSplit asks for confirmation, splits inside one database transaction and
 * then leaves the page with RESULT_OK.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.RouteDataTableManager;
import com.melvario.yomemory.common.book.gps.RouteObjTableManager;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.ui.gps.AbstractGpsObjEditPage;
import com.melvario.yomemory.common.book.ui.gps.GpsPointOverlay;
import com.melvario.yomemory.common.book.ui.gps.SplitMarkerLayer;
import com.melvario.yomemory.common.map.MapTangramFragment;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.ItemFilter;
import com.melvario.yomemory.common.map.layer.RouteLayer;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.melvario.model.Message2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ViewController;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.UiUtil;

public class RouteSplitPage extends AbstractGpsObjEditPage {

    /**
     * Map plugin.
     */
    protected MapTangramFragment mapBox;
    /**
     * Route point tap listener.
     */
    private final SplitPointListener splitListener = new SplitPointListener(this);
    /**
     * Route point layer.
     */
    private final EntityLayer.MarkerLayer routeLayer =
            EntityLayer.createMarkerLayer();
    /**
     * Selection state filter
     */
    private final ItemFilter.SelectionFilter splitState = new ItemFilter.SelectionFilter(true);
    /** Scale filter. */
    private final ItemFilter splitPointStyle = new ItemFilter.ScaleFilter(0.0F, 5000.0F);
    /**
     * Split point layer.
     */
    private final EntityLayer.NoClusterLayer splitPointLayer =
            EntityLayer.createNoClusterLayer();
    // ============================================
    // region override MVC functions.
    // ============================================

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public RouteSplitModel createModel(Uri uri) {
        return new RouteSplitModel(uri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RouteSplitView createMvcView() {
        return new RouteSplitView(this);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    protected List<ViewController<?, ?>> createPlugins() {
        final List<ViewController<?, ?>> plugins = super.createPlugins();
        // mapBox must exist before loadData reaches drawRoute, which reads its model; the tap
        // listener is attached before the plugin is handed back.
        mapBox = new MapTangramFragment(this, R.id.route_split_map_box);
        mapBox.addListener(splitListener);
        plugins.add(mapBox);
        return plugins;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadData() {

        super.loadData();
        final RouteSplitModel m = (RouteSplitModel) getControllerModel();
        final GpsItem route = m.getTargetInfo();
        // Without a target route the page reports a local load failure and draws nothing.
        if (null == route) {
            m.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            notifyChange("loadData");
            return;
        }
        // The track covers the route's own time span, from the begin location's time to the end
        // location's time.
        final TrackData t = getPointSource().buildTrack(false, 0,
                                           route.getBeginLocation().getTime(),
                                           route.getEndLocation().getTime());
        m.getRoute().setData(t);
        // NORMAL is provisional: drawRoute sets EMPTY again when the track has fewer than 2
        // points.
        m.setStatus(Model.LoadState.NORMAL);

        drawRoute();
        notifyChange("loadData");

    }

    private void drawRoute() {
        RouteSplitModel m = (RouteSplitModel) getControllerModel();
        TrackData t = m.getRoute().getData();
        // The NULL sentinel and tracks with fewer than 2 points both end as EMPTY; in that case
        // the map layers are left as they were.
        if (TrackData.NULL == t) {
            m.setStatus(Model.LoadState.EMPTY);
        } else if (t.length < 2) {
            m.setStatus(Model.LoadState.EMPTY);
        } else {
            m.setStatus(Model.LoadState.NORMAL);
            MapTangramModel mapModel = mapBox.getModel();
            // Clearing first means a reload draws from scratch instead of stacking layers.
            mapModel.clearLayers();
            // The camera bound uses three points, not every point. For a 7-point track these are
            // indexes 0, 6 and 7 / 2 = 3.
            final MapBound.MapBoundBuilder bounds = new MapBound.MapBoundBuilder();
            // camera bound: first, last and middle point.
            bounds.includePoint(t.getLongitude(0), t.getLatitude(0), t.getAltitude(0));
            bounds.includePoint(t.getLongitude(t.length - 1),
                     t.getLatitude(t.length - 1),
                     t.getAltitude(t.length - 1));
            bounds.includePoint(t.getLongitude(t.length / 2),
                     t.getLatitude(t.length / 2),
                     t.getAltitude(t.length / 2));
            // Three layers are added in turn: the route line, the point markers and the split
            // marker layer.
            mapModel.setLayers(EntityLayer.createLayer(new RouteLayer(t)));
            // draw route points.
            routeLayer.setFilters(splitPointStyle, splitState);
            mapModel.setLayers(routeLayer);
            // start split point layer.
            splitPointLayer.setFilters();
            splitPointLayer.setZIndex(88000000);
            mapModel.setLayers(splitPointLayer);
            // end split point layer.
            final List<GpsPointOverlay> gl = new ArrayList<>();
            final int len = t.length;
            // One overlay per track point, built from its index; onSplitPointTap reads the marker
            // data back as that index.
            for (int i = 0; i < len; i++) {
                gl.add(GpsPointOverlay.createFromEntry(i, t));
            }
            routeLayer.addItems(gl);
            mapBox.getModel().setCameraUpdate(
                    new MapUpdate.MapUpdateBuilder().setBound(bounds.build()).build());
        }
    }

    /**
     * Called with true after an index has been removed from the model's split set, and with false
     * after one was added. True removes the index's split marker and false adds one. Tracks of 2
     * or fewer points are ignored.
     */
    void updateSplitPoint(int index, boolean isSplitPoint) {
        RouteSplitModel m = (RouteSplitModel) getControllerModel();
        final TrackData t = m.getRoute().getData();
        if (t.length <= 2) {
            return;
        }
        // A fresh overlay and marker are built for the index on each call instead of reusing drawn
        // items.
        final GpsPointOverlay overlay = GpsPointOverlay.createFromEntry(index, t);
        final SplitMarkerLayer splitPoint = SplitMarkerLayer.ofPoint(index, t);
        splitState.setAccepted(isSplitPoint, overlay);
        if (isSplitPoint) {
            splitPointLayer.removeItems(splitPoint);
        } else {
            splitPointLayer.addItem(splitPoint);
        }
        notifyChange("updateSplitPoint");
    }

    /**
     * Does nothing for tracks of 2 or fewer points or when no split point is chosen; otherwise the
     * split runs only after the user confirms.
     */
    void confirmSplit() {
        final RouteSplitModel m = (RouteSplitModel) getControllerModel();
        final TrackData t = m.getRoute().getData();
        if (t.length <= 2) {
            return;
        }
        // The copy fixes the selection at the moment the dialog opens, so taps made before the
        // answer do not change which points are split.
        final List<Integer> splitPointCopy = new ArrayList<>(m.getSplitPoints());
        if (splitPointCopy.isEmpty()) {
            return;
        }
        // The message gets the number of resulting routes: 2 split points give 3 routes.
        UiUtil.showYesNoDialog(this,
                               Message2.ofResId(R.string.route_split_confirm_title),
                               Message2.ofResIdWithArgs(R.string.route_split_confirm_msg,
                                                        splitPointCopy.size() + 1),
                               createRequestCode("RouteSplit.ConfirmSplit",
                                 new ActivityResultCallback.AsyncResultCallback() {
                                     @Override
                                     public void onActivityResult(final int resultCode,
                                                                  @Nullable final Intent data) {
                                         // Any answer other than OK leaves the route unsplit.
                                         if (Activity.RESULT_OK != resultCode) {
                                             return;
                                         }
                                         // On failure the page stays open and no result is set.
                                         final List<GpsItem> routes = splitRoutes();
                                         if (null == routes) {
                                             return;
                                         }
                                         Activity act = RouteSplitPage.this.getHostActivity();
                                         if (null != act) {
                                             act.setResult(Activity.RESULT_OK);
                                         }
                                         // The host's result is set only when an activity is
                                         // attached, but the page is left in either case.
                                         RouteSplitPage.this.jumpToExternalApp();
                                     }

                                     /**
                                      * Splits the route at the selected points in one transaction.
                                      *
                                      * @return all resulting routes, or null when splitting failed.
                                      */
                                     @Nullable
                                     private List<GpsItem> splitRoutes() {
                                         // Point indexes become timestamps, sorted ascending
                                         // whatever order they were tapped in. Each splitRoute
                                         // call gets the route returned by the previous call,
                                         // starting from the target route, and the list keeps the
                                         // target plus every returned route, so n points give n +
                                         // 1 entries.
                                         long[] s = new long[splitPointCopy.size()];
                                         for (int i = 0, j = splitPointCopy.size(); i < j; i++) {
                                             s[i] = t.getTime(splitPointCopy.get(i));
                                         }
                                         Arrays.sort(s);
                                         final BookContext db = RouteSplitPage.this.getBook().getBookConfig();
                                         // From here on, t names this table manager and hides the
                                         // captured track; the loop above still used the track.
                                         final RouteObjTableManager t = db.getTable(
                                                 RouteObjTableManager.class);
                                         final List<GpsItem> routes = new ArrayList<>(s.length + 1);
                                         // Success is marked only after every split returns a
                                         // route. A null return or an exception skips the mark,
                                         // and endTransaction in finally runs on every path.
                                         db.startTransaction();
                                         try {
                                             GpsItem.LoadedRoute r2 = m.getTargetInfo();
                                             routes.add(r2);
                                             for (long aS : s) {
                                                 r2 = t.splitRoute(r2, aS, null);
                                                 if (null == r2) {
                                                     return null;
                                                 }
                                                 routes.add(r2);
                                             }
                                             db.markTransactionSuccessful();
                                             return routes;
                                         } catch (Exception e) {
                                             return null;
                                         } finally {
                                             db.endTransaction();
                                         }
                                     }
                                 }));

    }

    // ============================================
    // endregion override MVC functions.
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
        // The table is looked up from the book config on each call.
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
        // Source of the point data that loadData turns into a track.
        return getBook().getBookConfig().getTable(RouteDataTableManager.class);
    }

    // ============================================
    // endregion book dependency.
    // ============================================

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        toolbar.setTitle(getContext().getString(R.string.ui_route_split));
        return true;
    }

    // ============================================
    // region private classes.
    // ============================================

    /** Listener for taps on route points. */
    private static class SplitPointListener implements MapTangramFragment.LayerClickListener {

        /** The weak reference. */
        @NonNull
        protected final WeakReference<RouteSplitPage> pageRef;

        /**
         * Instantiates a new overlay click listener.
         *
         * @param controller the controller ref
         */
        public SplitPointListener(@NonNull final RouteSplitPage controller) {

            pageRef = new WeakReference<>(controller);
        }

        /**
         * Forwards a tapped marker to the page.
         */
        @Override
        public boolean onLocationUpdate(@NonNull final MarkerLayerItem layer) {

            final RouteSplitPage page = pageRef.get();
            if (null == page) {
                return false;
            }
            return page.onSplitPointTap(layer);
        }
    }

    /**
     * Rejects taps on the NULL track and on the first or last point; a 10-point track accepts
     * indexes 1 to 8. A tap on a chosen index removes it and a tap on any other index adds it.
     * Returns true only when the tap changed the selection.
     */
    private boolean onSplitPointTap(MarkerLayerItem overlay) {
        final int index = (int) overlay.getData();
        final RouteSplitModel m = (RouteSplitModel) getControllerModel();
        final Set<Integer> splitPoints = m.getSplitPoints();
        final TrackData t = m.getRoute().getData();
        if (TrackData.NULL == t || index <= 0 || index >= t.length - 1) {
            return false;
        }

        if (splitPoints.contains(index)) {
            m.removeSplitPoint(index);
            updateSplitPoint(index, true);
        } else {
            m.addSplitPoint(index);
            updateSplitPoint(index, false);
        }
        return true;
    }

    /**
     * Gets the page name.
     *
     * @return the page name
     */
    @Override
    @NonNull
    public String getPageName() {
        return "RouteSplit";
    }

    // ============================================
    // endregion private classes.
    // ============================================
}
