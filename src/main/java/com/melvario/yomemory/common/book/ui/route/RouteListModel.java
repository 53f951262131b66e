/*
 * List model of loaded routes built on the generic GPS info list; its only addition is returning
 * ObjectType.ROUTE from getGpsService.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.ui.gps.GpsInfoListModel;

public class RouteListModel extends GpsInfoListModel<GpsItem.LoadedRoute> {
    public RouteListModel(final Uri uri) {
        super(uri);
    }

    @NonNull
    @Override
    public ObjectType getGpsService() {
        return ObjectType.ROUTE;
    }
}
