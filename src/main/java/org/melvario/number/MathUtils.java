/*
 * Static numeric helpers: sine and cosine taking degrees, variadic int min and max, and raw
 * comparators for boxed Long and Double. It also holds the NumericBounds interface, whose Long and
 * Double implementations keep a default, a minimum and a maximum and parse text through
 * ObjectUtils with the default passed in.
 */
package org.melvario.number;

import java.util.Comparator;

import org.melvario.util.ObjectUtils;

public class MathUtils {

    /**
     * Degrees go through toRadians, and the double result is narrowed to float.
     */
    public static float cosDegrees(int degrees) {
        return (float) Math.cos(toRadians(degrees));

    }

    public static float sinDegrees(int degrees) {
        return (float) Math.sin(toRadians(degrees));
    }

    public static double toRadians(double degrees) {
        // For example 90 degrees gives Math.PI / 2.
        return degrees * Math.PI / 180;
    }

    /**
     * Starts from source and takes any larger value, so with no extra values it returns source;
     * max(3, 7, 5) gives 7.
     */
    public static int max(int source, int... values) {
        for (int value : values) {
            if (source < value) {
                source = value;
            }
        }
        return source;
    }

    /**
     * The same scan keeps the smaller value: min(3, 7, 5) gives 3.
     */
    public static int min(int source, int... values) {
        for (int value : values) {
            if (source > value) {
                source = value;
            }
        }
        return source;
    }

    /**
     * Raw Comparator: both arguments must be Long, or the cast throws ClassCastException.
     */
    public static class LongComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareLongs((Long) lhs, (Long) rhs);
        }

        public int compareLongs(Long lhs, Long rhs) {
            // Only the sign of the difference is returned: 5 and 3 give 1, and equal values give
            // 0.
            long dis = lhs - rhs;
            return dis > 0 ? 1 : dis == 0 ? 0 : -1;
        }
    }

    /**
     * Works like LongComparator but for Double arguments.
     */
    public static class DoubleComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareDoubles((Double) lhs, (Double) rhs);
        }

        public int compareDoubles(Double lhs, Double rhs) {
            double dis = lhs - rhs;
            return dis > 0 ? 1 : dis == 0 ? 0 : -1;
        }
    }

    /**
     * Describes a typed range with a fallback value and a parser from String.
     */
    public interface NumericBounds<T> {

        T getDefault();

        T getMinimum();

        T getMaximum();

        T parse(String s);

        /**
         * Raw implementation; the no-argument constructor uses 0 and the full long range. parse
         * does not check its result against the minimum or maximum.
         */
        class LongBounds implements NumericBounds {
            private final Long defaultValue;
            private final Long minimum;
            private final Long maximum;

            public LongBounds() {
                this(0L, Long.MIN_VALUE, Long.MAX_VALUE);
            }

            public LongBounds(Long defaultValue, Long minimum, Long maximum) {
                this.defaultValue = defaultValue;
                this.minimum = minimum;
                this.maximum = maximum;
            }

            public Long getDefault() {
                return defaultValue;
            }

            public Long parseLong(String s) {
                // The stored default is handed to ObjectUtils.toLong as its second argument.
                return ObjectUtils.toLong(s, getDefault());
            }

            @Override
            public Long getMinimum() {
                return minimum;
            }

            @Override
            public Long getMaximum() {
                return maximum;
            }

            @Override
            public Long parse(String s) {
                return parseLong(s);
            }
        }

        class DoubleBounds implements NumericBounds {
            private final Double defaultValue;
            private final Double minimum;
            private final Double maximum;

            /**
             * The defaults are a default value of 0 and the full double range.
             */
            public DoubleBounds() {
                // Double.MIN_VALUE is the smallest positive double, so the lower end is the
                // negated MAX_VALUE.
                this(0D, -Double.MAX_VALUE, Double.MAX_VALUE);
            }

            public DoubleBounds(Double defaultValue, Double minimum, Double maximum) {
                this.defaultValue = defaultValue;
                this.minimum = minimum;
                this.maximum = maximum;
            }

            public Double getDefault() {
                return defaultValue;
            }

            public Double parseDouble(String s) {
                return ObjectUtils.toDouble(s, getDefault());
            }

            @Override
            public Double getMinimum() {
                return minimum;
            }

            @Override
            public Double getMaximum() {
                return maximum;
            }

            @Override
            public Double parse(String s) {
                return parseDouble(s);
            }
        }
    }
}
