/*
 * Converts geographic points to screen pixels through a subclass-supplied project(), and turns
 * metre distances into pixel lengths by projecting a position and an eastward-shifted copy, then
 * taking their horizontal pixel difference.
 */
package com.melvario.yomemory.common.map;

import android.graphics.Point;
import android.location.Location;
import android.support.annotation.NonNull;

import org.melvario.location.GeoPoint2;
import org.melvario.location.Position2D;

public abstract class MapProjection {

    public abstract Point project(GeoPoint2 point);

    /**
     * Converts a distance in meters at the given position into a horizontal length in pixels.
     */
    public static float metersToPixels(@NonNull MapProjection proj, @NonNull Position2D pos,
                                       float meters) {
        Location lastReached = new Location("");
        lastReached.setLatitude(pos.getLatitude());
        lastReached.setLongitude(pos.getLongitude());
        Location currentReached = new Location("");
        currentReached.setLatitude(pos.getLatitude());
        currentReached.setLongitude(pos.getLongitude() + 0.5);
        // Longitude degrees per metre at this latitude, sampled over a half-degree span; e.g. if
        // that span measured 50,000 m, p1 is 0.00001 and 100 m gives p2 = 0.001 degrees.
        double p1 = 0.5 / lastReached.distanceTo(currentReached);
        double p2 = p1 * meters;

        Point left0 = proj.project(pos);
        Point left1 = proj.project(
                new Position2D(pos.getLatitude(), pos.getLongitude() + p2));
        return Math.abs(left1.x - left0.x);
    }
}
