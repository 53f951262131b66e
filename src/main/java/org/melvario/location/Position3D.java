/*
 * Extends Position2D with an altitude and implements GeoPoint3D, so the altitude also serves as
 * the Range3D Z value. Copying, equality and hashing each extend the parent versions with
 * altitude. NULL_ALTITUDE stands for a missing altitude in the boxed constructor and in toString,
 * while a null Location and the Range2D constructor both give 0.
 */
package org.melvario.location;

import android.location.Location;

import org.melvario.geom.Range2D;

/* -------------------------------------------------------------
       类名:        Position3D
       描述:       地点记录
   ------------------------------------------------------------- */
public class Position3D extends Position2D implements GeoPoint3D {

    /**
     * 空位置
     */
    public static final Position3D NULL = new Position3D(0, 0, NULL_ALTITUDE, null, null);

    /**
     * Every copy path ends in copyAsPosition3D, so the result is always a Position3D.
     */
    @Override
    public Object clone() {
        return this.copyAsPosition3D();
    }

    @Override
    public GeoPoint2.GeoPointImpl copy() {
        return this.copyAsPosition3D();
    }

    @Override
    public Position2D copyAsPosition2D() {
        return this.copyAsPosition3D();
    }

    public Position3D copyAsPosition3D() {
        // Position2D's copy clones the object, so the result normally keeps this runtime class,
        // the altitude and the addresses; if Position2D's fallback returns a plain Position2D, a
        // new Position3D is built from the coordinates and altitude, without the address fields.
        Position2D that = super.copyAsPosition2D();
        if (Position3D.class.isInstance(that)) {
            return (Position3D) that;
        }
        return new Position3D(getLatitude(), getLongitude(), altitude);
    }

    public Position3D(double latitude, double longitude, double altitude, String address, AddressInfo addressDetail) {
        super(latitude, longitude, address, addressDetail);
        this.altitude = altitude;
    }

    public Position3D(Location location) {
        super(location);
        this.altitude = location == null ? 0d : location.getAltitude();
    }


    public Position3D(Double latitude, Double longitude, Double altitude, String address, AddressInfo addressDetail) {
        super(latitude, longitude, address, addressDetail);
        // A null altitude becomes NULL_ALTITUDE, which toString then leaves out.
        this.altitude = altitude == null ? NULL_ALTITUDE : altitude;
    }

    public Position3D(double latitude, double longitude, double altitude) {
        this(latitude, longitude, altitude, null, null);
    }

    public Position3D(Range2D<Double> point) {
        // Reads max as latitude and min as longitude, and sets the altitude to 0 rather than
        // NULL_ALTITUDE.
        this(point.getMax().doubleValue(), point.getMin().doubleValue(), 0d);
    }

    @Override
    public Double getZ() {
        return getAltitudeObject();
    }

    @Override
    public String toString() {
        return "Position3D{" +
                "longitude=" + GeoMath.format(this.getLongitude()) +
                ", latitude=" + GeoMath.format(this.getLatitude()) +
                (NULL_ALTITUDE == getAltitude() ? "" : ", altitude=" + getAltitude()) +
                (org.melvario.util.ObjectUtils.isEmpty(getAddress()) ? "" : ", address=\"" + getAddress() + "\"") +
                (AddressInfo.NULL == getAddressDetail() ? "" : ", addressDetail=" + getAddressDetail().toString()) +
                '}';
    }


    public void setPoint(GeoPoint3D location) {
        // Copies coordinates and altitude only; the address fields stay as they were.
        super.copyFrom(location);
        this.altitude = location.getAltitude();
    }

    public void setPosition3D(Position3D location) {
        // Copies the coordinates and both address references first, then the altitude.
        super.setPosition(location);

        this.altitude = location.altitude;
    }

    @Override
    public double getAltitude() {
        return altitude;
    }

    final void setAltitude(double altitude) {
        // No hash reset is needed, because hashCode recomputes the altitude part on every call.
        this.altitude = altitude;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // The getClass check above has already passed, so the parent call only adds the coordinate
        // comparison.
        if (!super.equals(o)) {
            return false;
        }

        Position3D that = (Position3D) o;
        return !(Double.compare(that.getAltitude(), this.getAltitude()) != 0);

    }

    @Override
    public int hashCode() {
        // Extends the parent hash with altitude. Only GeoPointImpl caches its part, and every
        // change of the coordinates clears that cache.
        int hash = super.hashCode();
        long temp = Double.doubleToLongBits(this.getAltitude());
        return 31 * hash + (int) (temp ^ (temp >>> 32));
    }


    public Double getAltitudeObject() {
        return altitude;
    }

    private double altitude;  //高度
}
