/*
 * Geographic point with altitude; NULL_ALTITUDE marks a missing altitude.
 */
package org.melvario.location;

import org.melvario.geom.Range3D;

public interface GeoPoint3D extends Range3D<Double>, GeoPoint2 {
    String ATTR_ALTITUDE = "altitude";
    double NULL_ALTITUDE = -10000.0d;

    double getAltitude();
}
