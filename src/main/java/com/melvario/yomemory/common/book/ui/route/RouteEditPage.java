/*
 * Presenter for editing a route's attributes: the generic GPS object edit presenter does the work,
 * and this class only supplies its two field labels from string resources.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.ui.gps.GpsObjEditPresenter;

public class RouteEditPage<M extends RouteModel> extends GpsObjEditPresenter<GpsItem.LoadedRoute, M> {
    protected RouteEditPage(@NonNull RouteInfoEditPage<M, ?> editPage) {
        super(editPage);
    }

    @Override
    protected String getBeginLabel() {
        // Needs an attached activity; the label is looked up in resources on every call.
        return getActivity().getResources().getString(R.string.route_attr_name);
    }

    @Override
    protected String getEndLabel() {
        return getActivity().getResources().getString(R.string.route_attr_desc);
    }
}
