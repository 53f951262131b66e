/*
 * Configures the GPX import screen on top of the GPS import base page by supplying the track
 * timezone settings model, the timezone fragment as its view, and the two titles. When a path is
 * chosen, returnPath sends the path, the GPS offset code and the timezone offset back to the
 * calling activity as an OK result, then calls jumpToExternalApp.
 */
package com.melvario.yomemory.common.book.ui.track;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.gps.GpsImportPage;

import org.melvario.model.Message2;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;

public class TrackImportPage extends GpsImportPage {

    @Override
    @NonNull
    public StatefulModel createModel(final Uri uri) {
        return newModel(uri);
    }

    @Override
    public ModelHost createMvcView() {
        return createImportView();
    }

    public TrackImportTimezoneFragment createImportView() {
        return new TrackImportTimezoneFragment(this);
    }

    @NonNull
    public TrackTimezoneSettings newModel(final Uri uri) {
        return new TrackTimezoneSettings(uri);
    }

    @Override
    protected Message2 getTitle() {
        return Message2.ofResId(R.string.track_data_import_gpx);
    }

    @Override
    protected Message2 getPickTitle() {
        return Message2.ofResId(R.string.track_data_import_pick_dir_title);
    }


    @Override
    protected void returnPath() {
        final TrackTimezoneSettings model = (TrackTimezoneSettings) getModel();
        final Intent result = new Intent();
        result.putExtra("path", model.getPath());
        result.putExtra("gps_offset", model.getGpsOffset().getCode());
        // The timezone offset is sent in minutes. For example, an hour offset of 5 and a minute
        // offset of 30 give 5 * 60 + 30 = 330.
        result.putExtra("timezone_offset", model.getHourOffset() * 60 + model.getMinuteOffset());
        // The result is set before jumpToExternalApp is called; getActivity must be non-null at
        // this point.
        getActivity().setResult(Activity.RESULT_OK, result);
        jumpToExternalApp();
    }

    @Override
    @NonNull
    public String getPageName() {
        return "TrackImport";
    }


}
