/*
 * Map marker for one recorded point of a TrackData, placed at that point's latitude, longitude and
 * altitude and carrying its index and time.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.map.layer.marker.PositionLayerItem;

import org.melvario.model.DrawableDescriptor;
import org.melvario.location.Position3D;

/**
 * marker that represents a {@link TrackData} point
 */
public class GpsPointOverlay extends PositionLayerItem<Long> {

    /**
     * The index of the GPS point in the Gps flow (sequence)
     */
    public final int index;

    /**
     * time when the GPS was created
     */
    public final long time;

    /**
     * One shared icon for every point marker.
     */
    public static final DrawableDescriptor markerIcon =
            DrawableDescriptor.fromResource(R.drawable.ic_place_green_24dp);

    /**
     * Reads all four values for the same index from the track and keeps that index, so the marker
     * maps back to its entry.
     */
    public static GpsPointOverlay createFromEntry(final int index,
                                                  @NonNull final TrackData track) {
        final Position3D position = new Position3D(track.getLatitude(index),
                track.getLongitude(index), track.getAltitude(index));

        return new GpsPointOverlay(index, track.getTime(index), position);
    }

    /**
     * The boxed time is passed to the base layer item as its first argument and also unboxed into
     * the time field.
     */
    public GpsPointOverlay(final int index, @NonNull final Long time,
                           @NonNull final Position3D position) {
        super(time, position, markerIcon, false);
        this.index = index;
        this.time = time;
    }

    @Override
    @NonNull
    public String getKeySuffix() {
        return "point/" + time + "@" + getPosition().getLongitudeObject() + "," +
                getPosition().getLatitudeObject();
    }

    @Override
    public long getCreatedTime() {
        return time;
    }

    public int getIndex() {
        return index;
    }
}
