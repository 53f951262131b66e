/*
 * Elevation-correction page variant that builds a plain ElevationFixModel for the given URI and
 * uses RangeElevationFixPage as its presenter, with createModel and createMvcView delegating to
 * the public factory methods createRangeModel and createPresenter.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.net.Uri;
import android.support.annotation.NonNull;

import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class ElevationFixWithRangePage extends ElevationFixPage {

    @NonNull
    @Override public StatefulModel createModel(Uri uri) {
        return createRangeModel(uri);
    }

    @Override public ModelHost createMvcView() {
        return createPresenter();
    }

    @NonNull
    public ElevationFixModel createRangeModel(Uri uri) {
        return new ElevationFixModel(uri);
    }

    public RangeElevationFixPage createPresenter() {
        return new RangeElevationFixPage(this);
    }

    @NonNull
    @Override
    public String getPageName() {
        return "ElevationFixWithRange";
    }
}
