/*
 * Extends Range2D with getZ, making an x, y, z point in which getMin is x and getMax is y.
 * Range3DImpl has a private constructor, so instances come from Range3DFactory. The factory's
 * double and int overloads box those primitives to Double and Integer.
 */
package org.melvario.geom;

public interface Range3D<T extends Number> extends Range2D<T> {

    T getZ();

    class Range3DImpl<T extends Number> implements Range3D<T> {

        private final T x;
        private final T y;
        private final T z;

        private Range3DImpl(T x, T y, T z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public T getMin() {
            return x;
        }

        @Override
        public T getMax() {
            return y;
        }

        @Override
        public T getZ() {
            return z;
        }

    }

    class Range3DFactory {
        public static <T extends Number> Range3D<T> of(T x, T y, T z) {
            return new Range3DImpl<>(x, y, z);
        }

        public static Range3D<Double> of(double x, double y, double z) {
            return new Range3DImpl<>(x, y, z);
        }

        public static Range3D<Integer> of(int x, int y, int z) {
            return new Range3DImpl<>(x, y, z);
        }
    }
}
