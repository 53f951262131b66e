/*
 * Supplies the track-specific strings to the generic GPS object editor for a new route: the name
 * label is the begin label and the description label is the end label, both read from the
 * activity's resources.
 */
package com.melvario.yomemory.common.book.ui.track;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.ui.gps.GpsObjEditPresenter;

public class TrackInfoEditHelper
		extends GpsObjEditPresenter<GpsItem.NewRoute, TrackEditorModel> {

	public TrackInfoEditHelper(@NonNull final TrackInfoEditPage parent) {
		super(parent);
	}

	@Override
	protected String getBeginLabel() {
		return getActivity().getResources().getString(R.string.track_attr_name);
	}

	@Override
	protected String getEndLabel() {
		return getActivity().getResources().getString(R.string.track_attr_desc);
	}
}
