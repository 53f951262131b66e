/*
 * Implements NumberOps for Double. Each interface method casts its arguments to Double, so any
 * other type throws ClassCastException, and hands them to a typed helper that does plain double
 * arithmetic.
 */
package org.melvario.number;

public class DoubleOps implements NumberOps {

    @Override
    public int compareNumbers(Number number1, Number number2) {
        return compareDoubles((Double) number1, (Double) number2);
    }

    @Override
    public Number fromDouble(double i) {
        return boxDouble(i);
    }

    @Override
    public Number add(Number number1, Number number2) {
        return addDoubles((Double) number1, (Double) number2);
    }

    @Override
    public Number subtract(Number number1, Number number2) {
        return subtractDoubles((Double) number1, (Double) number2);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareDoubles((Double) lhs, (Double) rhs);
    }

    @Override
    public Number multiply(Number number1, Number number2) {
        return multiplyDoubles((Double) number1, (Double) number2);
    }

    public Double boxDouble(double i) {
        return i;
    }

    public int compareDoubles(Double object1, Double object2) {
        // Equal boxes give 0; otherwise the sign of the difference decides, so 2.0 against 3.5
        // gives -1.5 and therefore -1.
        return object1.equals(object2) ? 0 : object1 - object2 > 0 ? 1 : -1;
    }

    public Double addDoubles(Double object1, Double object2) {
        return object1 + object2;
    }

    public Double subtractDoubles(Double object1, Double object2) {
        return object1 - object2;
    }

    public Double multiplyDoubles(Double object1, Double object2) {
        return object1 * object2;
    }
}
