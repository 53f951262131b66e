/*
 * Holds one GPS track as parallel arrays indexed by point (time, latitude, longitude, altitude,
 * and optionally accuracy, speed, bearing and distances), plus its time bounds, optional route
 * info and statistics. It can be built from provider locations, from ready arrays, or point by
 * point through Builder; the has* flags show which optional arrays were given. Equality and
 * hashing sample only a few longitudes instead of comparing every point.
 */
package com.melvario.yomemory.common.book.gps;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.ui.track.TrackStatistics;

import org.melvario.location.ProviderLocation;
import org.melvario.location.TimedLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrackData implements Serializable {

    public static final long MAX_SAMPLE = 300000000L;

    /**
     * Exposed only through sampleDistances, which returns a copy, so callers cannot change this
     * table.
     */
    private static final int[] SAMPLE_DISTANCE = {
            20000000, 10000000, 5000000, 2000000, 1000000,
            500000, 200000, 100000, 50000, 20000,
            10000, 5000, 2000, 1000, 500,
            200, 100, 50, 20, 10,
            5, 2, 1
    };

    /**
     * Empty track with zero times; by equals it matches any other empty TrackData.
     */
    public static final TrackData NULL = new TrackData(0, 0);

    public final int length;

    public final long beginTime;
    public final long endTime;

    public final boolean hasAccuracy;
    public final boolean hasSpeed;
    public final boolean hasBearing;

    /**
     * Not final, since setDistances replaces both arrays after construction; totalDistance stays
     * null until then.
     */
    private float[] distance;
    private float[] totalDistance;
    private final long[] time;

    private final double[] latitude;
    private final double[] longitude;
    private final double[] altitude;
    private final float[] speed;
    private final float[] accuracy;
    private final float[] bearing;
    @Nullable
    private GpsItem gpsInfo = null;
    @NonNull
    private TrackStatistics statData = new TrackStatistics();

    /**
     * Cached hash; zero means it has not been computed yet.
     */
    private int hashcode = 0;

    public TrackData(long beginTime, long endTime) {
        this(beginTime, endTime, null, new long[0], new double[0], new double[0], new double[0], null, null);
    }

    public TrackData(long beginTime, long endTime, @NonNull long[] times, @NonNull double[] latitudes,
                     @NonNull double[] longitudes, @NonNull double[] altitudes) {
        this(beginTime, endTime, null, times, latitudes, longitudes, altitudes, null, null);
    }

    public TrackData(@NonNull ProviderLocation point1, @NonNull ProviderLocation point2) {
        this(Arrays.asList(point1, point2));
    }

    /**
     * The list must not be empty, since the first and last elements give the time bounds; those
     * elements' times are used as given, not the minimum and maximum.
     */
    public TrackData(@NonNull List<ProviderLocation> locations) {

        beginTime = locations.get(0).getTime();
        endTime = locations.get(locations.size() - 1).getTime();
        length = locations.size();
        time = new long[length];
        latitude = new double[length];
        longitude = new double[length];
        altitude = new double[length];
        accuracy = new float[length];
        bearing = new float[length];
        speed = new float[length];
        distance = new float[length];

        ProviderLocation location;
        for (int i = 0; i < length; i++) {
            location = locations.get(i);
            time[i] = location.getTime();
            latitude[i] = location.getLatitude();
            longitude[i] = location.getLongitude();
            // Altitude passes through a float cast before being stored in the double array.
            altitude[i] = (float) location.getAltitude();
            accuracy[i] = location.getAccuracy();
            bearing[i] = location.getBearing();
            speed[i] = location.getSpeed();
            // Every point starts with distance 1.
            distance[i] = 1F;
        }
        // Optional flags come from the first location only and are applied to the whole track.
        hasAccuracy = locations.get(0).hasAccuracy();
        hasBearing = locations.get(0).hasBearing();
        hasSpeed = locations.get(0).hasSpeed();
    }

    /**
     * Arrays are stored as given, not copied, so later changes by the caller show through;
     * distance is left null, so getDistance returns 0 until setDistances is called.
     */
    public TrackData(long beginTime, long endTime, @Nullable float[] accuracy, @NonNull long[] times,
                     @NonNull double[] latitudes, @NonNull double[] longitudes, @NonNull double[] altitudes,
                     @Nullable float[] speeds, @Nullable float[] bearing) {
        // Only the four mandatory arrays are length-checked; the optional accuracy, speed and
        // bearing arrays are not.
        if (times.length != latitudes.length || times.length != longitudes.length || times.length != altitudes.length) {
            throw new IllegalArgumentException("track data's all array length must be same");
        }
        this.time = times;
        this.latitude = latitudes;
        this.longitude = longitudes;
        this.altitude = altitudes;
        length = this.time.length;
        this.beginTime = beginTime;
        this.endTime = endTime;

        hasAccuracy = null != accuracy;
        this.accuracy = accuracy;
        hasSpeed = null != speeds;
        this.speed = speeds;
        hasBearing = null != bearing;
        this.bearing = bearing;
    }

    public static int[] sampleDistances() {
        return Arrays.copyOf(SAMPLE_DISTANCE, SAMPLE_DISTANCE.length);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final TrackData data = (TrackData) o;
        if (length != data.length) {
            return false;
        }
        // Two empty tracks are equal without looking at any coordinates.
        if (0 == length) return true;
        // Middle longitudes are compared first as a quick way to reject unequal tracks before
        // hashing.
        double l1 = longitude[length / 2];
        double l2 = data.longitude[data.length / 2];
        if (l1 != l2) {
            return false;
        }
        if (hashCode() != data.hashCode()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Computed once and reused; empty tracks always hash to 0.
        if (0 == hashcode && length > 0) {
            // hash of the first, middle and last longitude
            int result = length;
            final double[] samples = new double[3];
            samples[0] = longitude[0];
            samples[1] = longitude[length / 2];
            samples[2] = longitude[length - 1];
            long temp;
            for (final double sample : samples) {
                // Longitudes are scaled by a million and truncated, so differences below a
                // millionth of a degree do not change the hash; for 3 points all at longitude 0
                // the result is ((3*31)*31)*31 = 89373.
                temp = (long) (sample * 1000000D);
                result = 31 * result + (int) (temp ^ temp >>> 32);
            }
            hashcode = result;
        }
        return hashcode;
    }

    public long getTime(int index) {
        return time[index];
    }

    public double getLatitude(int index) {
        return latitude[index];
    }

    public double getLongitude(int index) {
        return longitude[index];
    }

    public double[] getAltitudes() {
        // Returns a copy, so callers cannot change the stored altitudes.
        return altitude.clone();
    }

    public double getAltitude(int index) {
        return altitude[index];
    }

    public float getSpeed(int index) {
        return speed[index];
    }

    public float getDistance(int index) {
        // Null distance, as left by the array constructors, reads as 0 for any index.
        return null == distance ? 0F : distance[index];
    }

    public float getTotalDistance(int index) {
        // No null check: this throws until setDistances has supplied totalDistance.
        return totalDistance[index];
    }

    public void setDistances(float[] distance, float[] totalDistance) {
        this.distance = distance;
        this.totalDistance = totalDistance;
    }

    @Nullable
    public GpsItem getGpsInfo() {
        return gpsInfo;
    }

    public void setGpsInfo(@NonNull GpsItem gpsInfo) {
        this.gpsInfo = gpsInfo;
    }

    @NonNull
    public TrackStatistics getStatData() {
        return statData;
    }

    public void setStatData(@NonNull TrackStatistics data) {
        this.statData = data;
    }

    public static class Builder {

        private List<Long> times = new ArrayList<>();
        private List<Double> latitudes = new ArrayList<>();
        private List<Double> longitudes = new ArrayList<>();
        private List<Double> altitudes = new ArrayList<>();

        public Builder addLocation(TimedLocation location) {
            return addPoint(location.getTime(), location.getLatitude(), location.getLongitude(), location.getAltitude());
        }

        public Builder addPoint(long time, double lat, double lon, double alt) {
            this.times.add(time);
            this.latitudes.add(lat);
            this.longitudes.add(lon);
            this.altitudes.add(alt);
            return this;
        }

        public TrackData build() {
            // At least two points are required; zero or one point throws.
            if (this.times.size() <= 1) {
                throw new IllegalArgumentException("one gps-data need more than 2 points");
            }

            final long[] times = new long[this.times.size()];
            final double[] latitudes = new double[this.times.size()];
            final double[] longitudes = new double[this.times.size()];
            final double[] altitudes = new double[this.times.size()];

            for (int i = 0; i < times.length; i++) {
                times[i] = this.times.get(i);
                latitudes[i] = this.latitudes.get(i);
                longitudes[i] = this.longitudes.get(i);
                altitudes[i] = this.altitudes.get(i);
            }

            // Begin and end times are the first and last times added, in insertion order;
            // accuracy, speed and bearing are absent, so their has* flags are false.
            return new TrackData(this.times.get(0), this.times.get(this.times.size() - 1), times, latitudes,
                    longitudes, altitudes);
        }

    }


}
