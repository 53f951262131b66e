/*
 * Immutable map camera state holding a center, a zoom and a bound.
 */
package com.melvario.yomemory.common.map.position;

import android.support.annotation.NonNull;

import org.melvario.location.GeoPoint3D;

import java.io.Serializable;

public class MapPosition implements Serializable {
    public static final float DEFAULT_ZOOM = 10.0f;
    /**
     * Negative sentinel zoom used by TimedMapPosition.NULL, as opposed to the real level in
     * DEFAULT_ZOOM.
     */
    public static final float AUTO_ZOOM = -1f;

    private final GeoPoint3D center;
    private final float zoom;

    @NonNull
    private final MapBound bound;

    public MapPosition(@NonNull GeoPoint3D center, float zoom, @NonNull MapBound bound) {
        this.center = center;
        this.zoom = zoom;
        this.bound = bound;
    }

    public GeoPoint3D getCenter() {
        return center;
    }

    public float getZoom() {
        return zoom;
    }

    @NonNull
    public MapBound getBound() {
        return bound;
    }
}
