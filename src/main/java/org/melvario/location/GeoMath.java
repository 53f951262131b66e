/*
 * Provides geodesic helpers: coordinate formatting, point distances in meters through Android's
 * Location.distanceBetween, box extents in meters, and a conversion from meters to longitude
 * degrees on a spherical Earth.
 */
package org.melvario.location;

import android.location.Location;
import android.support.annotation.NonNull;

import java.text.DecimalFormat;

import org.melvario.geom.Bound3D;
import org.melvario.geom.Range3D;
import org.melvario.number.MathUtils;

/* -------------------------------------------------------------
       类名:        GeoMath
       描述:        地理处理计算
   ------------------------------------------------------------- */
@SuppressWarnings({"ClassHasNoToStringMethod", "Singleton", "StaticMethodOnlyUsedInOneClass"})
public class GeoMath {

    public static String format(double d) {
        return FORMATTER.format(d);
    }

    public static float distance(@NonNull Position2D start, @NonNull Position2D end) {
        return distanceMeters(start.getLatitude(), start.getLongitude(),
                end.getLatitude(), end.getLongitude());
    }


    // distanceBetween writes the distance in meters into results[0].
    public static float distanceMeters(final double startLat, final double startLng, final double endLat, final double endLng) {
        float[] results = new float[1];
        Location.distanceBetween(startLat, startLng, endLat, endLng, results);
        return results[0];
    }


    // Prints at most six decimals and drops trailing zeros: 1.5 prints "1.5" and 0.1234567 prints
    // "0.123457".
    private static final DecimalFormat FORMATTER = new DecimalFormat("0.######");

    public static Range3D<Double> interpolate(Bound3D<Double> box) {
        final Range3D<Double> midpoint = box.getMidpoint();
        // Width runs east-west along the midpoint latitude (midpoint max) and height runs
        // north-south along the midpoint longitude (midpoint min), following GeoPoint2's
        // convention that min is longitude and max is latitude; Z is a plain difference.
        final double offsetX = GeoMath.distanceMeters(midpoint.getMax().doubleValue(), box.getXMin().doubleValue(), midpoint.getMax().doubleValue(), box.getXMax().doubleValue());
        final double offsetY = GeoMath.distanceMeters(box.getYMin().doubleValue(), midpoint.getMin().doubleValue(), box.getYMax().doubleValue(), midpoint.getMin().doubleValue());
        return Range3D.Range3DFactory.of(offsetX, offsetY, box.getZMax().doubleValue() - box.getZMin().doubleValue());
    }

    public static double metersToLongitudeDegrees(Position2D mapCenter, float meters) {
        // Example: at latitude 60 the circle has a radius of about 3,185,502 m and a circumference
        // of about 20,015,000 m, so 1000 m is about 0.018 degrees.
        double latRadius = EARTH_RADIUS * Math.cos(MathUtils.toRadians(mapCenter.getLatitude()));
        double latDistance = 2.0d * Math.PI * latRadius;
        return meters / latDistance * 360.0d;
    }

    public static double EARTH_RADIUS = 6371004.0d;
}
