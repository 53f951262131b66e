package org.melvario.location;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.cache.ExifAccessor;

import java.io.File;
import java.io.IOException;

/**
 * 带Provider的地理位置实现类.
 *
 * @see TimedLocation
 * @see Location
 */
public class ProviderLocation extends TimedLocation {

    /**
     * Sentinel built from a null Location: provider OTHER, with no accuracy, speed or bearing.
     */
    public static final ProviderLocation NULL = new ProviderLocation((Location) null);

    /**
     * the name of the provider that generated this location.
     *
     * @see LocationProviderType
     * @see Location#getProvider()
     */
    public final String provider;
    /**
     * Transient; getProviderType() rebuilds it from provider when it is null.
     */
    private transient LocationProviderType providerType = null;

    private final boolean hasAccuracy;
    /**
     * the estimated accuracy of this location, in meters.
     */
    private final float accuracy;

    private final boolean hasSpeed;
    /**
     * the speed at the time of this location, in meters/second.
     *
     * @see Location#getSpeed()
     */
    private final float speed;

    private final boolean hasBearing;
    /**
     * the direction at the time of this location, in degrees.
     *
     * @see Location#getBearing()
     */
    private final float bearing;

    /**
     * Only the Location constructor sets this. Copies built from fields leave it null.
     */
    private transient Location location;

    /**
     * Every copy variant goes through copyAsProviderLocation(), so copies stay ProviderLocation.
     */
    @SuppressWarnings({"CloneDoesntCallSuperClone", "CloneDoesntDeclareCloneNotSupportedException"})
    @Override
    public Object clone() {
        return copyAsProviderLocation();
    }

    @Override
    public ProviderLocation copy() {
        return copyAsProviderLocation();
    }

    @Override
    public ProviderLocation copyAsPosition2D() {
        return copyAsProviderLocation();
    }

    @Override
    public Position3D copyAsPosition3D() {
        return copyAsProviderLocation();
    }

    public ProviderLocation(@Nullable Location location) {
        super(location);
        if (null == location) {
            this.provider = LocationProviderType.OTHER.getCode();
            this.providerType = LocationProviderType.OTHER;
            this.hasAccuracy = false;
            this.accuracy = 0;
            this.hasSpeed = false;
            this.speed = 0;
            this.hasBearing = false;
            this.bearing = 0;
        } else {
            this.location = location;
            // Unknown provider names resolve to OTHER, so provider always holds a known type's
            // key.
            this.providerType = LocationProviderType.fromName(location.getProvider(),
                    LocationProviderType.OTHER);
            this.provider = providerType.getCode();
            this.hasAccuracy = location.hasAccuracy();
            this.accuracy = location.getAccuracy();
            this.hasSpeed = location.hasSpeed();
            this.speed = location.getSpeed();
            this.hasBearing = location.hasBearing();
            this.bearing = location.getBearing();
        }
    }

    public ProviderLocation(String provider, float accuracy, long time, double latitude,
                            double longitude, double altitude, float speed, float bearing) {
        super(time, latitude, longitude, altitude);
        this.providerType = LocationProviderType.fromName(provider, LocationProviderType.OTHER);
        this.provider = providerType.getCode();
        // Here the flags come from the value: zero or negative counts as absent. A bearing of
        // exactly 0 therefore reports hasBearing() false.
        this.hasAccuracy = accuracy > 0;
        this.accuracy = accuracy;
        this.hasSpeed = speed > 0;
        this.speed = speed;
        this.hasBearing = bearing > 0;
        this.bearing = bearing;
    }

    public ProviderLocation(long time, double latitude, double longitude, double altitude) {
        // Imported points get the IMPORT type and its ACCURACY, with no speed or bearing.
        this(LocationProviderType.IMPORT.getCode(), LocationProviderType.IMPORT.ACCURACY,
                time, latitude, longitude, altitude, 0, 0);
    }

    /**
     * Create a new ProviderLocation.
     *
     * @param providerType   provider type
     * @param accuracy       the estimated accuracy in meters; only positive values count as an accuracy.
     * @param time           the timestamp for the time fix
     * @param latitude       geographic coordinate angle, Degrees north of the equator
     * @param longitude      geographic coordinate angle, Degrees east of the prime meridian
     * @param altitude       the height above sea level, in meters
     * @see Location
     */
    public ProviderLocation(LocationProviderType providerType, float accuracy, long time, double
            latitude, double longitude, double altitude) {
        this(providerType, accuracy, time, latitude, longitude, altitude, 0, 0);
    }

    public ProviderLocation(@NonNull LocationProviderType providerType, float accuracy, long time,
                            double latitude, double longitude, double altitude, float speed,
                            float bearing) {
        this(providerType.getCode(), accuracy, time, latitude, longitude, altitude, speed, bearing);
    }

    /**
     * Checks whether the location is missing or has null coordinates.
     *
     * @param location coord location
     * @return true if the location is null, {@link #NULL} or has null coordinates
     */
    public static boolean isUnusable(ProviderLocation location) {
        if (location == null || NULL == location ||
                NULL.equals(location)) {
            return true;
        }
        return isNullCoords(location.getLatitude(), location.getLongitude());
    }

    @NonNull
    public static ProviderLocation fromPath(@NonNull String path) {
        try {
            final ExifAccessor exif = ExifAccessor.open(path);
            return fromFile(new File(path), exif);
        } catch (IOException e) {
            // An EXIF open failure yields NULL instead of an exception.
            return NULL;
        }
    }

    @NonNull
    public static ProviderLocation fromFile(@NonNull File file, @NonNull ExifAccessor exif) {
        final LocationProviderType provider = LocationProviderType.GPS;
        // Time fallback: EXIF GPS time, then EXIF date, then the file's modified time. A value of
        // 0 or below counts as missing.
        long time = exif.getGpsDateTime();
        if (time <= 0) {
            time = exif.getDateTime();
        }
        if (time <= 0) {
            time = file.lastModified();
        }
        final double[] destLoc = new double[2];
        if (exif.readLocation(destLoc)) {
            // readLocation fills index 0 with latitude and index 1 with longitude.
            final double longitude = destLoc[1];
            final double latitude = destLoc[0];
            final double altitude = exif.getAltitude(0);
            // Accuracy -1 makes hasAccuracy false. The provider is always GPS.
            return new ProviderLocation(provider, -1, time, latitude, longitude, altitude);
        } else {
            // No GPS: the time stays, with null coordinates (isUnusable tells them apart).
            return new ProviderLocation(provider, -1, time, 0, 0, 0);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        ProviderLocation that = (ProviderLocation) o;

        // Only time is added to Position3D equality. Provider, accuracy, speed and bearing are
        // ignored, so two fixes with equal coordinates and time are equal.
        return getTime() == that.getTime();
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit time into 32 bits, matching equals(), which compares time.
        return 31 * result + (int) (getTime() ^ (getTime() >>> 32));
    }

    /**
     * Uses the superclass copy when it is already a ProviderLocation. Otherwise it rebuilds from
     * fields, which re-derives the has-flags from positive values and drops the Location.
     */
    public ProviderLocation copyAsProviderLocation() {
        final Position3D lCopy = super.copyAsPosition3D();
        if (ProviderLocation.class.isInstance(lCopy)) {
            return (ProviderLocation) lCopy;
        } else {
            return new ProviderLocation(getProviderType(), accuracy, getTime(), getLatitude(),
                    getLongitude(), getAltitude(), speed, bearing);
        }
    }

    /**
     * Setters act on the copyAsProviderLocation() result, not on this instance.
     */
    public ProviderLocation withCoordinates(double latitude, double longitude, double altitude) {
        final ProviderLocation copy = copyAsProviderLocation();
        copy.setLatitude(latitude);
        copy.setLongitude(longitude);
        copy.setAltitude(altitude);
        return copy;
    }

    public ProviderLocation withTime(final long time) {
        final ProviderLocation copy = copyAsProviderLocation();
        copy.setTime(time);
        return copy;
    }

    /**
     * 获取GPS提供源类型.
     *
     * @return GPS提供源类型
     */
    public LocationProviderType getProviderType() {
        // Resolved lazily, because providerType is transient and may be null after
        // deserialisation.
        if (null == providerType) {
            providerType = LocationProviderType.fromName(provider, LocationProviderType.OTHER);
        }
        return providerType;
    }

    /**
     * Returns true if the Location has a speed.
     * 速度是否可用
     *
     * @see Location#hasSpeed()
     */
    public boolean hasSpeed() {
        return hasSpeed;
    }

    /**
     * get the speed at the time of this location, in meters/second.
     *
     * @see Location#getSpeed()
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * Returns true if the Location has a bearing.
     * 方向是否可用
     *
     * @see Location#hasBearing()
     */
    public boolean hasBearing() {
        return hasBearing;
    }

    /**
     * get the direction at the time of this location, in degrees.
     *
     * @see Location#getBearing()
     */
    public float getBearing() {
        return bearing;
    }

    /**
     * Returns true if the Location has an accuracy.
     *
     * @see Location#hasAccuracy()
     */
    public boolean hasAccuracy() {
        return hasAccuracy;
    }

    /**
     * get the estimated accuracy in meters. Note that this will only be valid if this
     * location has an accuracy.
     *
     * @see Location#getAccuracy()
     */
    public float getAccuracy() {
        return accuracy;
    }
}
