/*
 * Holds an axis-aligned box over x, y and z as three Range values plus an AxisDirection. All
 * arithmetic and comparisons go through a NumberOps, so the same code serves any Number type.
 * Boxes come from a subclass of the abstract Builder, which starts from inverted extremes and
 * widens them point by point. Its build then returns either the box or the subclass's empty() when
 * nothing was recorded. The static contains helpers and intersects all treat edges as inside.
 */
package org.melvario.geom;

import android.support.annotation.NonNull;

import java.io.Serializable;

import org.melvario.model.Range;
import org.melvario.number.DoubleOps;
import org.melvario.number.NumberOps;

public class Bound3D<T extends Number> implements Serializable {
    /**
     * A Double box with every bound at zero and a default AxisDirection.
     */
    public static final Bound3D<Double> NULL = new Bound3D<>(new DoubleOps(), new AxisDirection(), 0d, 0d, 0d, 0d, 0d, 0d);
    @NonNull
    private final NumberOps<T> calculator;
    private final AxisDirection axis;
    private final Range<T> xRange;
    private final Range<T> yRange;
    private final Range<T> zRange;

    public Bound3D(@NonNull NumberOps<T> calculator, @NonNull AxisDirection axis, T xMin, T xMax, T yMin, T yMax, T zMin, T zMax) {
        this.calculator = calculator;
        this.axis = axis;
        this.xRange = new Range<>(xMin, xMax, 3, calculator);
        this.yRange = new Range<>(yMin, yMax, 3, calculator);
        this.zRange = new Range<>(zMin, zMax, 3, calculator);
    }

    public AxisDirection getAxis() {
        return axis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Bound3D that = (Bound3D) o;
        // Bounds are compared with this box's own calculator. The getClass check rules out
        // equality between a Bound3D and an instance of a subclass.
        return calculator.compare(getXMin(), (T) that.getXMin()) == 0
                && calculator.compare(getXMax(), (T) that.getXMax()) == 0
                && calculator.compare(getYMin(), (T) that.getYMin()) == 0
                && calculator.compare(getYMax(), (T) that.getYMax()) == 0
                && calculator.compare(getZMin(), (T) that.getZMin()) == 0
                && calculator.compare(getZMax(), (T) that.getZMax()) == 0
                && axis.equals(that.axis);
    }

    @Override
    public int hashCode() {
        // The chain starts from the axis hash and multiplies by 31 at each step. Each bound enters
        // through its double bits, with the 64-bit pattern folded into an int by xor-ing its two
        // halves.
        int result = axis.hashCode();
        long tmp = Double.doubleToLongBits(getXMin().doubleValue());
        result = 31 * result + (int) (tmp ^ tmp >>> 32);
        tmp = Double.doubleToLongBits(getXMax().doubleValue());
        result = 31 * result + (int) (tmp ^ tmp >>> 32);
        tmp = Double.doubleToLongBits(getYMin().doubleValue());
        result = 31 * result + (int) (tmp ^ tmp >>> 32);
        tmp = Double.doubleToLongBits(getYMax().doubleValue());
        result = 31 * result + (int) (tmp ^ tmp >>> 32);
        tmp = Double.doubleToLongBits(getZMin().doubleValue());
        result = 31 * result + (int) (tmp ^ tmp >>> 32);
        tmp = Double.doubleToLongBits(getZMax().doubleValue());
        result = 31 * result + (int) (tmp ^ tmp >>> 32);
        return result;
    }

    @Override
    public String toString() {
        return "Bound3D{" +
                "axis=" + axis +
                ", x=" + getXRange() +
                ", y=" + getYRange() +
                ", z=" + getZRange() +
                '}';
    }

    public Range<T> getXRange() {
        return xRange;
    }

    public Range<T> getYRange() {
        return yRange;
    }

    public Range<T> getZRange() {
        return zRange;
    }

    public T getYMin() {
        return yRange.getMin();
    }

    public T getYMax() {
        return yRange.getMax();
    }

    public T getXMin() {
        return xRange.getMin();
    }

    public T getXMax() {
        return xRange.getMax();
    }

    public T getZMin() {
        return zRange.getMin();
    }

    public T getZMax() {
        return zRange.getMax();
    }

    public T getXLength() {
        return calculator.subtract(getXMax(), getXMin());
    }

    public T getYLength() {
        return calculator.subtract(getYMax(), getYMin());
    }

    /**
     * The box's centre as a point, half of min plus max on each axis; MapBound's override gives
     * its getCenter.
     */
    public Range3D<T> getMidpoint() {
        return Range3D.Range3DFactory.of(calculator.multiply(calculator.add(getXMin(), getXMax()), calculator.fromDouble(0.5)),
                calculator.multiply(calculator.add(getYMin(), getYMax()), calculator.fromDouble(0.5)),
                calculator.multiply(calculator.add(getZMin(), getZMax()), calculator.fromDouble(0.5)));
    }

    public boolean intersects(@NonNull Bound3D<T> boundingBox) {
        // Only x and y are tested; z is ignored. Touching edges count, so boxes spanning 0..10 and
        // 10..20 on x intersect.
        return calculator.compare(getXMin(), boundingBox.getXMax()) <= 0
                && calculator.compare(getXMax(), boundingBox.getXMin()) >= 0
                && calculator.compare(getYMin(), boundingBox.getYMax()) <= 0
                && calculator.compare(getYMax(), boundingBox.getYMin()) >= 0;
    }

    public static <T extends Number> boolean containsXY(@NonNull Bound3D<T> bound3D, T x, T y) {
        // All four edges are inclusive, and z is not checked.
        return bound3D.calculator.compare(y, bound3D.getYMin()) >= 0
                && bound3D.calculator.compare(y, bound3D.getYMax()) <= 0
                && bound3D.calculator.compare(x, bound3D.getXMin()) >= 0
                && bound3D.calculator.compare(x, bound3D.getXMax()) <= 0;
    }

    public static <T extends Number> boolean containsRange(@NonNull Bound3D<T> bound3D, @NonNull Range3D<T> range3D) {
        // The Range3D's getMin is read as x, getMax as y and getZ as z.
        return containsPoint3D(bound3D, range3D.getMin(), range3D.getMax(), range3D.getZ());
    }

    public static <T extends Number> boolean containsPoint3D(@NonNull Bound3D<T> bound3D, T x, T y, T z) {
        return bound3D.calculator.compare(y, bound3D.getYMin()) >= 0
                && bound3D.calculator.compare(y, bound3D.getYMax()) <= 0
                && bound3D.calculator.compare(x, bound3D.getXMin()) >= 0
                && bound3D.calculator.compare(x, bound3D.getXMax()) <= 0
                && bound3D.calculator.compare(z, bound3D.getZMin()) >= 0
                && bound3D.calculator.compare(z, bound3D.getZMax()) <= 0;
    }

    /**
     * Collects extremes until build, expand or merge is used. Subclasses supply empty() for the
     * case where nothing was recorded, and containsPoint, which includePoint consults before
     * widening.
     */
    public static abstract class Builder<T extends Number> {
        @NonNull
        private final NumberOps<T> calculator;
        private AxisDirection axis = new AxisDirection();
        /**
         * Set once any point, or any builder that has recorded something, has been taken in; build
         * and expand branch on it.
         */
        private boolean dirty = false;
        @NonNull
        private T xMin;
        @NonNull
        private T xMax;
        @NonNull
        private T yMin;
        @NonNull
        private T yMax;
        @NonNull
        private T zMin;
        @NonNull
        private T zMax;

        public Builder(@NonNull NumberOps<T> calculator) {
            this.calculator = calculator;
            // Mins start at the largest double and maxes at its negative, so the first included
            // value replaces both. An axis that is never touched stays inverted (min > max), which
            // is how build, merge and expand detect that no z was recorded.
            this.xMin = calculator.fromDouble(Double.MAX_VALUE);
            this.xMax = calculator.fromDouble(-Double.MAX_VALUE);
            this.yMin = calculator.fromDouble(Double.MAX_VALUE);
            this.yMax = calculator.fromDouble(-Double.MAX_VALUE);
            this.zMin = calculator.fromDouble(Double.MAX_VALUE);
            this.zMax = calculator.fromDouble(-Double.MAX_VALUE);
        }

        public boolean isDirty() {
            return dirty;
        }

        public Builder<T> merge(@NonNull Builder<T> builder) {
            // A builder with nothing recorded is skipped entirely. The other builder's z is merged
            // only when its z range is not inverted, that is, when it recorded a non-zero z.
            if (builder.dirty) {
                dirty = true;
                xMin = calculator.compare(xMin, builder.xMin) < 0 ? xMin : builder.xMin;
                xMax = calculator.compare(xMax, builder.xMax) > 0 ? xMax : builder.xMax;
                yMin = calculator.compare(yMin, builder.yMin) < 0 ? yMin : builder.yMin;
                yMax = calculator.compare(yMax, builder.yMax) > 0 ? yMax : builder.yMax;
                if (calculator.compare(builder.zMin, builder.zMax) <= 0) {
                    zMin = calculator.compare(zMin, builder.zMin) < 0 ? zMin : builder.zMin;
                    zMax = calculator.compare(zMax, builder.zMax) > 0 ? zMax : builder.zMax;
                }
            }
            return this;
        }

        @NonNull
        public Builder<T> includeBound(@NonNull Bound3D<T> bounding) {
            // The two opposite corners are enough to cover the box. A corner whose z is zero adds
            // no z, because includePoint ignores zero z.
            includePoint(bounding.getXMin(), bounding.getYMin(), bounding.getZMin());
            includePoint(bounding.getXMax(), bounding.getYMax(), bounding.getZMax());
            return this;
        }

        @NonNull
        public Builder<T> includeXY(T x, T y) {
            // A z of 0 counts as no z, so only x and y are widened.
            return includePoint(x, y, calculator.fromDouble(0));
        }

        @NonNull
        public Builder<T> includePoint(T x, T y, T z) {
            // When the subclass reports the point as already inside, nothing changes, and dirty is
            // not set either.
            if (containsPoint(x, y, z)) return this;

            dirty = true;
            xMin = calculator.compare(xMin, x) < 0 ? xMin : x;
            xMax = calculator.compare(xMax, x) > 0 ? xMax : x;
            yMin = calculator.compare(yMin, y) < 0 ? yMin : y;
            yMax = calculator.compare(yMax, y) > 0 ? yMax : y;
            // A z of exactly zero is never recorded. Including z values 0 and 5 yields a z range
            // of 5..5, not 0..5.
            if (calculator.compare(z, calculator.fromDouble(0)) != 0) {
                zMin = calculator.compare(zMin, z) < 0 ? zMin : z;
                zMax = calculator.compare(zMax, z) > 0 ? zMax : z;
            }

            return this;
        }

        @NonNull
        public Builder<T> includeRange(@NonNull Range2D<T> range) {
            // getMin is taken as x and getMax as y.
            return includeXY(range.getMin(), range.getMax());
        }

        @NonNull
        public Bound3D<T> build() {
            // A builder that recorded nothing returns the subclass's empty box instead of the
            // inverted extremes.
            if (!dirty) return empty();
            T z0 = zMin;
            T z1 = zMax;
            // A z range that is still inverted means no non-zero z was seen, so the box gets a
            // flat z range of 0..0.
            if (calculator.compare(zMin, zMax) > 0) {
                z0 = calculator.fromDouble(0);
                z1 = calculator.fromDouble(0);
            }
            return new Bound3D<>(calculator, axis, xMin, xMax, yMin, yMax, z0, z1);
        }

        public abstract Bound3D<T> empty();

        public Bound3D<T> expand(Range3D<T> point) {
            //half-extent per axis: the larger distance from the point to either side of the collected bounds
            T sx0, sx1;
            T sy0, sy1;
            T sz0, sz1;
            if (dirty) {
                sx0 = calculator.subtract(point.getMin(), xMin);
                sx1 = calculator.subtract(xMax, point.getMin());
                sy0 = calculator.subtract(point.getMax(), yMin);
                sy1 = calculator.subtract(yMax, point.getMax());
                sz0 = calculator.subtract(point.getZ(), zMin);
                sz1 = calculator.subtract(zMax, point.getZ());

                // Example: collected x 0..10 and point x 3 give distances 3 and 7. The half-extent
                // is therefore 7, and the box spans -4..10: it is centred on the point and still
                // covers the collected range.
                if (calculator.compare(sx0, sx1) < 0) sx0 = sx1;
                if (calculator.compare(sy0, sy1) < 0) sy0 = sy1;
                if (calculator.compare(sz0, sz1) < 0) sz0 = sz1;
                // no z was recorded (the range is still inverted): the box keeps the point's z
                if (calculator.compare(zMin, zMax) > 0) sz0 = calculator.fromDouble(0);
            } else {
                // With nothing collected, the result is a unit cube centred on the point, with a
                // half-extent of 0.5 on each axis.
                sx0 = calculator.fromDouble(0.5);
                sy0 = calculator.fromDouble(0.5);
                sz0 = calculator.fromDouble(0.5);
            }
            return new Bound3D<>(calculator, axis,
                    calculator.subtract(point.getMin(), sx0), calculator.add(point.getMin(), sx0),
                    calculator.subtract(point.getMax(), sy0), calculator.add(point.getMax(), sy0),
                    calculator.subtract(point.getZ(), sz0), calculator.add(point.getZ(), sz0));
        }

        /**
         * includePoint calls this before widening and leaves the builder unchanged when it returns
         * true.
         */
        public abstract boolean containsPoint(T x, T y, T z);
    }
}
