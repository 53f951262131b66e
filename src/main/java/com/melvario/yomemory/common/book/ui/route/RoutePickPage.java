/*
 * Pick page that lists a book's routes for the user to choose from. It is a BookScreen whose book
 * id and accessor come from its RoutePickModel. loadData queries the route object table with a
 * null where clause. It sets the model to EMPTY, to NORMAL with the list, or to LOAD_FAILED_LOCAL
 * when the book throws a BookException, then notifies the view. The exit confirmation uses the
 * route pick title and message strings.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.gps.RouteObjTableManager;
import com.melvario.yomemory.common.ui.pick.AbstractPickPage;

import org.melvario.a.query.WhereClause;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.util.CollectionUtils;

import java.util.List;

public class RoutePickPage extends AbstractPickPage implements BookScreen, Marker2 {

    @NonNull
    @Override
    public StatefulModel createModel(final Uri uri) {
        return createPickModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createPickController();
    }

    public RoutePickView createPickController() {
        return new RoutePickView(this);
    }

    @Override
    public long getBookId() {
        // The cast requires the controller model to be the RoutePickModel built by
        // createPickModel.
        return ((RoutePickModel) getControllerModel()).getBookId();
    }

    @NonNull
    @Override
    public BookAccessor getBook() {
        return ((RoutePickModel) getControllerModel()).getBook();
    }

    @Override
    protected String getExitTitle() {
        return getString(R.string.route_pick_exit_tip_title);
    }

    @Override
    protected String getExitMessage() {
        return getString(R.string.route_pick_exit_tip_msg);
    }

    @NonNull
    public RoutePickModel createPickModel(final Uri uri) {
        return new RoutePickModel(uri);
    }

    @Override
    protected void loadData() {
        final RoutePickModel model = (RoutePickModel) getControllerModel();
        try {
            // The raw List is passed to the model unchanged, so its element type depends on what
            // listWhere returns.
            final List infoList =
                    getBook().getBookConfig().getTable(RouteObjTableManager.class)
                    .listWhere((WhereClause) null);
            // An empty result only changes the status. setRouteList is not called, so the model
            // keeps whatever list it held before.
            if (CollectionUtils.isEmpty(infoList)) {
                model.setStatus(Model.LoadState.EMPTY);
            } else {
                model.setRouteList(infoList);
                model.setStatus(Model.LoadState.NORMAL);
            }
        } catch (BookException e) {
            // Only a BookException is caught here; any other exception propagates and the
            // notifyChange call below is skipped.
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
        }
        // Called after both the success path and the BookException path, so the view refreshes
        // with the new status in each case handled here.
        notifyChange("loadData");
    }

    @NonNull
    @Override
    public String getPageName() {
        return "RoutePick";
    }
}
