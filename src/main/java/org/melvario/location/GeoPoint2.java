/*
 * Models a geographic point as a Range2D<Double> whose min is longitude and whose max is latitude,
 * with GeoPointImpl as the mutable base class. The static checks treat null, the NULL sentinel and
 * any point within SMALL degrees of (0, 0) on both axes as empty. GeoPointImpl caches its hash
 * code, and its setters and copyFrom clear that cache. copy and clone go through Object.clone with
 * a constructor fallback; Position2D and Position3D extend it.
 */
package org.melvario.location;

import android.support.annotation.Nullable;

import java.io.Serializable;

import org.melvario.geom.Range2D;
import org.melvario.model.Copyable;

/**
 * 地理坐标点：最小值为经度，最大值为纬度
 */
public interface GeoPoint2 extends Serializable, Range2D<Double>, Copyable {
    class GeoPointImpl implements GeoPoint2 {

        /**
         * @param range 要检测的地理位置
         * @return 位置是否有效
         */
        public static boolean isValid(Range2D<Double> range) {
            // Performs the same three checks as isNull and returns the opposite, so a point at
            // (0.000005, -0.000003) is invalid.
            if (range == null) {
                return false;
            }

            if (NULL == range) {
                return false;
            }

            return !isNullCoords(range.getMax().doubleValue(), range.getMin().doubleValue());
        }

        /**
         * @param range 要检测的地理位置
         * @return 位置是否是空的
         */
        public static boolean isNull(Range2D<Double> range) {
            if (range == null) {
                return true;
            }
            if (NULL == range) {
                return true;
            }

            return isNullCoords(range.getMax().doubleValue(), range.getMin().doubleValue());
        }

        @Override
        public String toString() {
            return "GeoPoint{" +
                    "longitude=" + GeoMath.format(getLongitude()) +
                    ", latitude=" + GeoMath.format(getLatitude()) +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            GeoPoint2.GeoPointImpl gpsData = (GeoPoint2.GeoPointImpl) o;

            // Comparison is exact through Double.compare, so NaN equals NaN and 0.0 differs from
            // -0.0; isNear gives a tolerant test instead.
            return Double.compare(gpsData.getLongitude(), getLongitude()) == 0
                    && Double.compare(gpsData.getLatitude(), getLatitude()) == 0;

        }

        @Override
        public int hashCode() {
            // A value of 0 means not yet computed; a point whose hash really is 0 is recomputed on
            // every call and still gives the same value.
            if (0 != hashcode)
                return hashcode;

            long temp = Double.doubleToLongBits(getLongitude());
            hashcode = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(getLatitude());
            hashcode = 31 * hashcode + (int) (temp ^ (temp >>> 32));
            return hashcode;
        }

        @Override
        public Object clone() {
            return this.copy();
        }

        public GeoPoint2.GeoPointImpl copy() {
            try {
                // Object.clone keeps the runtime subclass and copies every field, including the
                // cached hash; if cloning throws, the catch builds a plain GeoPointImpl.
                return (GeoPoint2.GeoPointImpl) super.clone();
            } catch (Exception ignore) {
                return new GeoPoint2.GeoPointImpl(this.latitude, this.longitude);
            }
        }

        public boolean isNear(final GeoPoint2 that) {
            if (that == null) {
                return false;
            }

            // The tolerance SMALL is 0.00001 degrees on each axis separately, about 1.1 m of
            // latitude.
            return Math.abs(this.longitude - that.getMin().doubleValue()) <= SMALL &&
                    Math.abs(this.latitude - that.getMax().doubleValue()) <= SMALL;
        }

        /**
         * The argument order is latitude then longitude, the reverse of the Range2D min/max order.
         */
        public GeoPointImpl(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public GeoPointImpl(Double latitude, Double longitude) {
            // A null coordinate becomes 0.0, so the point may end up at the empty position.
            this.latitude = latitude == null ? NULL_LATITUDE : latitude;
            this.longitude = longitude == null ? NULL_LONGITUDE : longitude;
        }

        public Double getLongitudeObject() {
            return longitude;
        }

        public Double getLatitudeObject() {
            return latitude;
        }

        @Override
        public final double getLongitude() {
            return longitude;
        }

        final void setLongitude(double longitude) {
            this.longitude = longitude;
            hashcode = 0;
        }

        @Override
        public final double getLatitude() {
            return latitude;
        }

        final void setLatitude(double latitude) {
            this.latitude = latitude;
            hashcode = 0;
        }

        @Override
        public Double getMin() {
            return getLongitudeObject();
        }

        @Override
        public Double getMax() {
            return getLatitudeObject();
        }

        /**
         * Reads max as latitude and min as longitude, matching getMin and getMax.
         */
        public void copyFrom(Range2D<Double> location) {
            latitude = location.getMax().doubleValue();
            longitude = location.getMin().doubleValue();
            hashcode = 0;
        }

        /**
         * Transient, so a deserialized point starts at 0 and computes its hash again.
         */
        private transient int hashcode = 0;
        private double latitude;  //纬度 y 维  北
        private double longitude;  //经度 x 维  东


        public static boolean isNullCoords(final double longitude, final double latitude) {
            // Each coordinate counts as zero only when it lies strictly within SMALL of zero, so
            // 0.00001 itself is not zero.
            return (0.0 == latitude || latitude > -SMALL && latitude < SMALL)
                    && (0.0 == longitude || longitude > -SMALL && longitude < SMALL);
        }

        /**
         * True for a missing point, the NULL sentinel or a point at (0, 0).
         */
        public static boolean isEmpty(@Nullable final GeoPoint2 point) {
            return point == null || NULL == point || isNullCoords(point.getLongitude(), point.getLatitude());
        }
    }

    double NULL_LONGITUDE = 0.0d;
    double NULL_LATITUDE = 0.0d;

    double getLongitude();  //经度 x 西半球 -180  东半球 +180

    double getLatitude();  //纬度 y 北半球 +90   南半球 -90

    static final GeoPoint2 NULL = new GeoPointImpl(NULL_LATITUDE, NULL_LONGITUDE);
    static final double SMALL = 0.00001d;
}
