/*
 * Edit page for a route's basic information, generic over its model and view types, with edits
 * going to the route object table and points read from the route data table. Its toolbar offers an
 * elevation fix and route data editing. Route data editing opens RouteDataEditMapPage for the
 * current route. When that page returns OK, this page reloads the book configuration, sets OK on
 * its host activity and leaves through jumpToExternalApp. onBasicInfoChanged keeps the toolbar
 * title in the form title:route name.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.gps.GpsDataAccess;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.RouteDataTableManager;
import com.melvario.yomemory.common.book.gps.RouteObjTableManager;
import com.melvario.yomemory.common.book.gps.TrackTableManager;
import com.melvario.yomemory.common.book.ui.gps.GpsDataEditModel;
import com.melvario.yomemory.common.book.ui.gps.GpsObjBasicInfoEditPage;
import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.ActivityResultCallback;

public class RouteInfoEditPage<M extends RouteModel, V extends RouteEditPage<M>>
        extends GpsObjBasicInfoEditPage {

    @NonNull
    @Override
    public StatefulModel createModel(final Uri uri) {
        return createInfoModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createInfoController();
    }

    @Override
    @NonNull
    public TrackTableManager getEditSource() {
        return getTrackStore();
    }

    @Override
    @NonNull
    public GpsDataAccess getPointSource() {
        return getRouteStore();
    }

    /**
     * The cast is unchecked and returns a plain RouteEditPage. A subclass that binds V to another
     * type must override this method, or code using the result as that type throws
     * ClassCastException.
     */
    public V createInfoController() {
        //noinspection unchecked
        return (V) new RouteEditPage<>(this);
    }

    /**
     * Same unchecked pattern as createInfoController: a subclass that binds M to another model
     * type must override this method.
     */
    @NonNull
    public M createInfoModel(final Uri uri) {
        //noinspection unchecked
        return (M) new RouteModel(uri);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {
        toolbar.setTitle(getContext().getString(R.string.route_edit_title));
        // Clearing before inflating stops menu items from piling up when the toolbar menu is built
        // more than once.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.route_edit_menu);
        toolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_ele_fix:
                                openElevationFix();
                                return true;
                            case R.id.menu_route_edit:
                                editRouteData();
                                return true;
                            default:
                                // Returning false for other ids leaves those menu items unhandled
                                // here.
                                return false;
                        }
                    }
                });
        return true;
    }

    @Override
    protected void onBasicInfoChanged() {
        // Leaves the title unchanged while no toolbar is attached or the route target has not
        // loaded.
        final Toolbar toolbar = getToolbar();
        if (toolbar == null) { return; }
        final GpsItem route = ((RouteModel) getControllerModel()).getTargetInfo();
        if (route == null) { return; }
        toolbar.setTitle(getString(R.string.route_edit_title) + ":" + route.getName());
    }

    @NonNull
    public RouteObjTableManager getTrackStore() {
        return getBook().getBookConfig().getTable(RouteObjTableManager.class);
    }

    @NonNull
    public RouteDataTableManager getRouteStore() {
        return getBook().getBookConfig().getTable(RouteDataTableManager.class);
    }

    private void editRouteData() {
        final FragmentActivity activity = getHostActivity();
        if (activity == null) { return; }

        // The edit model points at this route by the book, the ROUTE object type and the current
        // model's target id.
        final GpsDataEditModel editModel =
                new GpsDataEditModel(false,
                        ((RouteModel) getControllerModel()).getBook(),
                        ObjectType.ROUTE,
                        ((RouteModel) getControllerModel()).getTargetId());

        // The request code name ties the map page's result to this callback.
        FragmentFactory.startPage(this, activity, new RouteDataEditMapPage(), editModel,
                createRequestCode("RouteEdit.RouteDataEdit",
                        new ActivityResultCallback.AsyncResultCallback() {
                            @Override
                            public void onActivityResult(final int resultCode,
                                    @Nullable final Intent data) {
                                // A result other than OK leaves this page untouched. Only OK
                                // reloads the book configuration, passes OK up to the host
                                // activity and leaves the page.
                                if (Activity.RESULT_OK != resultCode) { return; }
                                ((RouteModel) getControllerModel()).getBook().loadConfig();
                                final Activity activity = getHostActivity();
                                if (activity != null) { activity.setResult(Activity.RESULT_OK); }
                                jumpToExternalApp();
                            }
                        }));
    }

    @Override
    @NonNull
    public String getPageName() {
        return "RouteEdit";
    }
}
