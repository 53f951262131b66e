/*
 * Adds a Unix timestamp to Position3D, taken either from an Android Location or from the arguments
 * passed in.
 */
package org.melvario.location;

import android.location.Location;

/**
 * 带时间的地理位置实现类.
 *
 * @see Location
 */
public class TimedLocation extends Position3D {

    public static final TimedLocation NULL = new TimedLocation(0, 0, 0, -10000.0);

    private long time = 0L;

    public TimedLocation(long time, double latitude, double longitude, double altitude) {
        this(time, latitude, longitude, altitude, null, null);
    }

    public TimedLocation(long time, double latitude, double longitude, double altitude,
                         String address, AddressInfo addressInfo) {
        super(latitude, longitude, altitude, address, addressInfo);
        this.time = time;
    }

    public TimedLocation(Location location) {
        super(location);
        // A null Location leaves the time at 0.
        this.time = location == null ? 0 : location.getTime();
    }

    /**
     * 获取时间(unix timestamp).
     *
     * @see Location#getTime()
     */
    public long getTime() {
        return time;
    }

    /**
     * Protected, so only this package and subclasses can change the time;
     * ProviderLocation.withTime calls it on a copy.
     */
    protected void setTime(long time) {
        this.time = time;
    }

}
