/*
 * Controller for a track statistics page: it supplies a statistics presenter, and on load sets the
 * model EMPTY or NORMAL from the number of track data points before notifying its views.
 */
package com.melvario.yomemory.common.book.ui.track;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.YomController;

import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class TrackStatPage extends YomController {

    @NonNull
    @Override
    public String getPageName() {
        return "TrackStat";
    }

    @Override
    @NonNull
    public StatefulModel createModel(final Uri uri) {
        return createModelFromUri(uri);
    }

    @NonNull
    public TrackPageModel createModelFromUri(final Uri uri) {
        // Throws for every URI, so this page's model cannot be built through createModel.
        throw new IllegalArgumentException("cannot create by uri");
    }

    @Override
    public ModelHost createMvcView() {
        return createStatView();
    }

    public TrackStatPresenter createStatView() {
        return new TrackStatPresenter(this);
    }

    @Override
    protected void loadData() {
        final TrackPageModel model = (TrackPageModel) getControllerModel();
        // Two or fewer points count as empty, e.g. length 2 gives EMPTY and 3 gives NORMAL.
        if (model.getTrackOptions().getData().length <= 2) {
            model.setStatus(Model.LoadState.EMPTY);
        } else {
            model.setStatus(Model.LoadState.NORMAL);
        }
        // Views are notified on both outcomes.
        notifyChange("loadData");
    }
}
