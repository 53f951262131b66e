/*
 * Contract for objects that can supply the track data options, which are never null.
 */
package com.melvario.yomemory.common.book.ui.track;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.gps.GpsDataPlug;

/**
 * provides track options
 */
@SuppressWarnings("WeakerAccess")
public interface TrackProvider {

    @NonNull
    GpsDataPlug.TrackDataPlug getTrackOptions();
}
