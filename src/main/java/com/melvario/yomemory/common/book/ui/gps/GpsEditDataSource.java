/*
 * Declares the two non-null accessors a GPS edit page supplies: the track table manager for items
 * of type T, and the GPS point data access.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.gps.GpsDataAccess;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackTableManager;

/**
 * Data source for GPS data
 */
public interface GpsEditDataSource<T extends GpsItem> {

    @NonNull
    TrackTableManager<?, T> getEditSource();

    @NonNull
    GpsDataAccess<?> getPointSource();

}
