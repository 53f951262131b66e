/*
 * Implements NumberOps for Long. Each interface method casts its arguments to Long, so any other
 * type throws ClassCastException, and delegates to a typed helper that uses long arithmetic.
 */
package org.melvario.number;

public class LongOps implements NumberOps {

    @Override
    public int compareNumbers(Number number1, Number number2) {
        return compareLongs((Long) number1, (Long) number2);
    }

    @Override
    public Number fromDouble(double i) {
        return boxLong(i);
    }

    @Override
    public Number add(Number number1, Number number2) {
        return addLongs((Long) number1, (Long) number2);
    }

    @Override
    public Number subtract(Number number1, Number number2) {
        return subtractLongs((Long) number1, (Long) number2);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareLongs((Long) lhs, (Long) rhs);
    }

    @Override
    public Number multiply(Number number1, Number number2) {
        return multiplyLongs((Long) number1, (Long) number2);
    }

    /**
     * The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
     */
    public Long boxLong(double i) {
        return (long) i;
    }

    public int compareLongs(Long object1, Long object2) {
        // Equal values give 0; otherwise the sign of the difference decides, so 5 against 3 gives
        // 1.
        return object1.equals(object2) ? 0 : object1 - object2 > 0 ? 1 : -1;
    }

    public Long addLongs(Long object1, Long object2) {
        return object1 + object2;
    }

    public Long subtractLongs(Long object1, Long object2) {
        return object1 - object2;
    }

    public Long multiplyLongs(Long object1, Long object2) {
        return object1 * object2;
    }
}
