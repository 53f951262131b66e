/*
 * Extends GeoPointImpl's coordinates and hash with an optional free-text address and a structured
 * AddressInfo. addressDetail stays non-null because the constructors and setAddress put
 * AddressInfo.NULL in place of null. Equality looks only at coordinates. Copying runs through
 * copyAsPosition2D, which Position3D overrides so that its copies keep their altitude.
 */
package org.melvario.location;

import android.location.Location;
import android.support.annotation.NonNull;

import org.melvario.util.ObjectUtils;

/* -------------------------------------------------------------
       类名:        Position2D
       描述:       地点记录
   ------------------------------------------------------------- */
public class Position2D extends GeoPoint2.GeoPointImpl {

    /**
     * 空位置
     */
    public static final Position2D NULL = new Position2D(0, 0, null, null);

    @Override
    public Object clone() {
        return this.copyAsPosition2D();
    }

    public Position2D copyAsPosition2D() {
        try {
            // Calls GeoPointImpl.copy through super, which clones and so returns a Position2D
            // sharing the same address references; calling this.copy instead would loop back into
            // this method.
            return (Position2D) super.copy();
        } catch (Exception ignore) {
            // Runs when the clone or the cast fails, and keeps the coordinates and both address
            // fields.
            return new Position2D(this.getLatitude(), this.getLongitude(), this.address, this.addressDetail);
        }
    }

    @Override
    public GeoPoint2.GeoPointImpl copy() {
        return this.copyAsPosition2D();
    }

    public Position2D(double latitude, double longitude, String address, AddressInfo addressDetail) {
        super(latitude, longitude);
        this.address = address;
        this.addressDetail = addressDetail != null ? addressDetail : AddressInfo.NULL;
    }

    public Position2D(Double latitude, Double longitude, String address, AddressInfo addressDetail) {
        super(latitude, longitude);
        this.address = address;
        this.addressDetail = addressDetail != null ? addressDetail : AddressInfo.NULL;
    }

    public Position2D(double latitude, double longitude) {
        this(latitude, longitude, null, null);
    }

    public Position2D(Location location) {
        // A null Location gives the point (0, 0), which the emptiness checks treat as empty.
        this(location == null ? NULL_LONGITUDE : location.getLatitude()
                , location == null ? NULL_LATITUDE : location.getLongitude());
    }

    @Override
    public String toString() {
        // Leaves out the address when it is empty, and the detail when it is the NULL sentinel by
        // identity.
        return "Position2D{" +
                "longitude=" + GeoMath.format(this.getLongitude()) +
                ", latitude=" + GeoMath.format(this.getLatitude()) +
                (ObjectUtils.isEmpty(getAddress()) ? "" : ", address=\"" + getAddress() + "\"") +
                (AddressInfo.NULL == getAddressDetail() ? "" : ", addressDetail=" + getAddressDetail().toString()) +
                '}';
    }


    /**
     * Address fields are ignored. getClass keeps a Position2D from ever equalling a GeoPointImpl
     * or Position3D at the same point. hashCode is GeoPointImpl's, over the same coordinates.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Position2D that = (Position2D) o;
        return !(Double.compare(that.getLongitude(), this.getLongitude()) != 0 || Double.compare(that.getLatitude(), this.getLatitude()) != 0);

    }

    public String getAddress() {
        return address;
    }

    public @NonNull
    AddressInfo getAddressDetail() {
        return addressDetail;
    }

    public final void setAddress(String address, AddressInfo addressDetail) {
        this.address = address;
        this.addressDetail = addressDetail != null ? addressDetail : AddressInfo.NULL;
        // Example: setAddress(null, an AddressInfo with province "A" and city "B") stores "AB" as
        // the address; a non-empty address is kept as given.
        if (org.melvario.util.ObjectUtils.isEmpty(address) && addressDetail != null && AddressInfo.NULL != addressDetail) {
            this.address = addressDetail.getFullAddress(); // 没有地址时用详细地址拼出
        }
    }


    public void setPosition(Position2D location) {
        // copyFrom also clears the cached hash; both address references are then shared with
        // location, which must not be null.
        super.copyFrom(location);
        this.address = location.address;
        this.addressDetail = location.addressDetail;
    }

    private String address;
    private @NonNull
    AddressInfo addressDetail = AddressInfo.NULL;


}
