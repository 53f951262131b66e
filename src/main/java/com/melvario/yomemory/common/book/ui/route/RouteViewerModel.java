/*
 * Route edit model extended with a FragmentRequestHolder that RouteViewerTabs checks to decide
 * whether swiping past the first or last tab is reported to the page.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.ui.FragmentRequestHolder;

public class RouteViewerModel extends RouteEditModel {
    @NonNull
    private final FragmentRequestHolder flingToBorderModelPlug = new FragmentRequestHolder();

    public RouteViewerModel(@Nullable Uri uri) {
        super(uri);
    }

    @NonNull
    public FragmentRequestHolder getFlingToBorderModelPlug() {
        return flingToBorderModelPlug;
    }

}
