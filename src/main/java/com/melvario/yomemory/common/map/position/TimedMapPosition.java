/*
 * A MapPosition stamped at construction with the wall-clock time in milliseconds. It adds a shared
 * NULL state and a check for states that hold no usable location.
 */
package com.melvario.yomemory.common.map.position;

import android.support.annotation.NonNull;

import com.google.gson.Gson;

import org.melvario.location.GeoPoint2;
import org.melvario.location.Position2D;
import org.melvario.location.Position3D;

public class TimedMapPosition extends MapPosition {

    public static final TimedMapPosition NULL = new TimedMapPosition(Position3D.NULL, AUTO_ZOOM);

    /**
     * Set per instance when it is created, so NULL carries its class-load time.
     */
    private final long changeTime = System.currentTimeMillis();

    public TimedMapPosition(@NonNull Position3D center, float zoom, @NonNull MapBound bound) {
        super(center, zoom, bound);
    }

    public TimedMapPosition(@NonNull Position3D center, float zoom) {
        this(center, zoom, MapBound.NULL);
    }

    public TimedMapPosition(@NonNull GeoPoint2 center, float zoom, @NonNull MapBound bound) {
        this(new Position3D(center), zoom, bound);
    }

    // true when the state is null or both its center and its bound are unusable
    public static boolean isUnusable(TimedMapPosition mapState) {
        // A state counts as usable if either its center is valid or its bound is usable; for
        // example, a valid center with MapBound.NULL is usable.
        return mapState == null || (!Position2D.isValid(mapState.getCenter()) && MapBound.isUnusable(mapState.getBound()));
    }

    @Override
    public String toString() {
        // Serializes the fields to JSON through Gson, including changeTime.
        return new Gson().toJson(this);
    }

}
