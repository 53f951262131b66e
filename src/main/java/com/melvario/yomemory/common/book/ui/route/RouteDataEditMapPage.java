/*
 * Map editor for the points of a stored route, wired to the route object table for edits and the
 * route data table for point reads. Splitting takes two steps. showSplitConfirm opens a name page
 * with the edit point and the route end. Its callback refuses a name already in use, then calls
 * splitRouteByName, which saves pending edits and splits the route inside one book transaction. On
 * success the host activity result is set to OK and the page leaves through jumpToExternalApp.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.gps.GpsDataAccess;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.RouteDataTableManager;
import com.melvario.yomemory.common.book.gps.RouteObjTable;
import com.melvario.yomemory.common.book.gps.RouteObjTableManager;
import com.melvario.yomemory.common.book.gps.TrackTableManager;
import com.melvario.yomemory.common.book.ui.gps.GpsAddressEditModel;
import com.melvario.yomemory.common.book.ui.gps.GpsDataEditMapPage;
import com.melvario.yomemory.common.book.ui.gps.GpsDataEditModel;
import com.melvario.yomemory.common.book.ui.gps.GpsNameEditPage;

import org.melvario.location.TimedLocation;
import org.melvario.mvc.ModelHost;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.UiUtil;

public class RouteDataEditMapPage extends GpsDataEditMapPage {

    @Override
    public ModelHost createMvcView() {
        return createMapController();
    }

    @Override
    @NonNull
    public TrackTableManager getEditSource() {
        return getTrackStore();
    }

    @Override
    public GpsDataAccess getPointSource() {
        return getRouteStore();
    }

    public RouteDataTableManager getRouteStore() {
        return getBook().getBookConfig().getTable(RouteDataTableManager.class);
    }

    @NonNull
    public RouteObjTableManager getTrackStore() {
        return getBook().getBookConfig().getTable(RouteObjTableManager.class);
    }

    public RouteDataEditView createMapController() {
        return new RouteDataEditView(this);
    }

    /**
     * Reads the route and edit point from the current controller model, which must be a
     * GpsDataEditModel of a loaded route for the casts to hold. The request code ties the name
     * page's result to the callback below.
     */
    void showSplitConfirm() {
        final GpsDataEditModel<GpsItem.LoadedRoute> infoModel =
                (GpsDataEditModel<GpsItem.LoadedRoute>) getControllerModel();
        final GpsItem.LoadedRoute route = infoModel.getTargetInfo();
        final TimedLocation point = infoModel.getEditPoint();
        final GpsAddressEditModel editModel =
                new GpsAddressEditModel(false, point, route.getEndLocation());
        final ActivityResultHandler.MainResultHandler callback =
                new ActivityResultHandler.MainResultHandler() {
                    @Override
                    protected void onValueSelected(@NonNull final String name) {
                        // A name already present in the route name column is refused with a toast
                        // and nothing is written, so a split never creates a second route with
                        // that name.
                        if (getTrackStore().getExists()
                                .hasRowWith(RouteObjTable.ROUTE_NAME, name)) {
                            UiUtil.showToast(R.string.geo_data_split_name_duplicate);
                            return;
                        }
                        // Only a non-null split result sets OK and leaves the page; on failure the
                        // page stays open and no message is shown.
                        if (splitRouteByName(name) != null) {
                            final Activity activity = getHostActivity();
                            if (activity != null) {
                                activity.setResult(Activity.RESULT_OK);
                            }
                            jumpToExternalApp();
                        }
                    }
                };

        FragmentFactory.startPage(this, getHostActivity(), new GpsNameEditPage(),
                editModel, createRequestCode(getPageName() + ".showSplitConfirm()", callback));
    }

    /**
     * Returns the new route piece, or null on any failure. The transaction is marked successful
     * only after saveEdits returns true and splitRoute returns non-null. Every early return or
     * exception reaches endTransaction without that mark.
     */
    private GpsItem splitRouteByName(@NonNull final String name) {
        final GpsDataEditModel<GpsItem.LoadedRoute> infoModel =
                (GpsDataEditModel<GpsItem.LoadedRoute>) getControllerModel();
        final GpsItem.LoadedRoute route = infoModel.getTargetInfo();
        final TimedLocation point = infoModel.getEditPoint();
        final BookContext bookContext = getBook().getBookConfig();
        final RouteObjTableManager routeManager = getTrackStore();
        bookContext.startTransaction();

        try {
            // EDIT and ADD differ only in how they read the edit point for the split time. Any
            // other run mode falls through to the final return null.
            if (GpsDataEditModel.RunMode.EDIT == infoModel.getRunMode()) {
                if (!saveEdits()) { return null; }
                final GpsItem.LoadedRoute result = routeManager
                        .splitRoute(route, infoModel.getEditPoint().getTime(), name);
                if (result == null) { return null; }
                bookContext.markTransactionSuccessful();
                return result;
            }
            if (GpsDataEditModel.RunMode.ADD == infoModel.getRunMode()) {
                if (!saveEdits()) { return null; }
                final GpsItem.LoadedRoute add = routeManager
                        .splitRoute(route, point.getTime(), name);
                if (add == null) { return null; }
                bookContext.markTransactionSuccessful();
                return add;
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every exit path, including the early returns and the caught exception, so
            // each startTransaction is paired with one endTransaction.
            bookContext.endTransaction();
        }

        return null;
    }
}
