/*
 * Page model for one track: it wraps the given TrackData in a TrackDataPlug that is handed to
 * GpsPageBase, and getTrackOptions returns that same plug through getGpsDataPlug.
 */
package com.melvario.yomemory.common.book.ui.track;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.ui.gps.GpsDataPlug;
import com.melvario.yomemory.common.book.ui.gps.GpsPageBase;

public class TrackPageModel
		extends GpsPageBase<GpsDataPlug.TrackDataPlug>
		implements TrackProvider {
	public TrackPageModel(
			@NonNull final TrackData data) {
		super(new GpsDataPlug.TrackDataPlug(data));
	}

	@NonNull
	@Override
	public GpsDataPlug.TrackDataPlug getTrackOptions() {
		return getGpsDataPlug();
	}
}
