/*
 * A pair of numbers read as min and max; elsewhere in this package getMin serves as x and getMax
 * as y. FloatRange implements the raw interface and returns its public float fields boxed.
 */
package org.melvario.geom;

public interface Range2D<T extends Number> {

    T getMin();

    T getMax();

    class FloatRange implements Range2D {
        public float min, max;

        @Override
        public Number getMin() {
            return getMinValue();
        }

        @Override
        public Number getMax() {
            return getMaxValue();
        }

        public FloatRange(float min, float max) {
            this.min = min;
            this.max = max;
        }

        public Float getMinValue() {
            return min;
        }

        public Float getMaxValue() {
            return max;
        }
    }
}
