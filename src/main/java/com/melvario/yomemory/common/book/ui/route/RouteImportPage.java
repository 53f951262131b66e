/*
 * Route import page that fills GpsImportPage with route parts. It builds a RouteInfo model from
 * the page Uri and uses a RouteImportView as its view. It also supplies route import strings for
 * the page title and the directory picker title. The page id is the fixed string RouteImport.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.gps.GpsImportPage;

import org.melvario.model.Message2;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class RouteImportPage extends GpsImportPage {
    @NonNull
    @Override
    public StatefulModel createModel(final Uri uri) {
        return createRouteModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createImportController();
    }

    public RouteImportView createImportController() {
        return new RouteImportView(this);
    }

    @NonNull
    public RouteInfo createRouteModel(final Uri uri) {
        return new RouteInfo(uri);
    }

    @Override
    protected Message2 getTitle() {
        return Message2.ofResId(R.string.route_data_import);
    }

    @Override
    protected Message2 getPickTitle() {
        return Message2.ofResId(R.string.route_data_import_pick_dir_title);
    }

    @NonNull
    @Override
    public String getPageName() {
        return "RouteImport";
    }
}
