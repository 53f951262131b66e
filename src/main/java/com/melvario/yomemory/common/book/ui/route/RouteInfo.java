/*
 * Import model for routes that adds nothing to GpsImportModel. It is built either from a URI, or
 * from a book accessor, a multiple-book flag and a directory.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.gps.GpsImportModel;

public class RouteInfo extends GpsImportModel {
    public RouteInfo(@Nullable Uri uri) {
        super(uri);
    }

    public RouteInfo(boolean multipleBook, @NonNull BookAccessor bookAccessor, @NonNull String dir) {
        super(multipleBook, bookAccessor, dir);
    }
}
