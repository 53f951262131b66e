/*
 * Import view for routes: the generic GPS import view does the work, and this class only supplies
 * the layout and the view ids that hold the GPS offset, the directory picker and the chosen
 * directory value.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.gps.GpsImportView;

import org.melvario.mvc.FragmentController;

public class RouteImportView extends GpsImportView<RouteInfo> {

    public RouteImportView(@NonNull final FragmentController<RouteInfo, ?> pageController) {
        super(pageController);
    }

    @Override
    protected LayoutConfig getLayoutConfig() {
        return new LayoutConfig(R.layout.route_import,
                R.id.route_import_gps_offset,
                R.id.route_import_dir_pick,
                R.id.route_import_dir_value);
    }
}
