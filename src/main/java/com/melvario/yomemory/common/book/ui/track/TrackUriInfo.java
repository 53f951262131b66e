/*
 * A route list model opened from a Uri: it passes the Uri to GpsInfoListModel and reports
 * ObjectType.TRACK as its GPS service.
 */
package com.melvario.yomemory.common.book.ui.track;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.ui.gps.GpsInfoListModel;
import com.melvario.yomemory.common.addon.ObjectType;

public class TrackUriInfo extends GpsInfoListModel<GpsItem.NewRoute> {

	public TrackUriInfo(final Uri uri) {
		super(uri);
	}

	@Override
	@NonNull
	public ObjectType getGpsService() {
		return ObjectType.TRACK;
	}
}
