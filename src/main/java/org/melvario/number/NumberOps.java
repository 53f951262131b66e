package org.melvario.number;

import java.util.Comparator;

/**
 * Number operations that also act as a {@link Comparator}.
 *
 */
public interface NumberOps<T extends Number> extends Comparator<T> {

    /**
     * Compare two numbers.
     * @param number1 first number
     * @param number2 second number
     * @return 0 if equals, 1 if big, otherwise -1
     *
     */
    int compareNumbers(T number1, T number2);

    /**
     * Convert a double to a number.
     * @param i double number
     * @return number instance
     *
     */
    T fromDouble(double i);

    /**
     * Add two numbers.
     * @param number1 first number
     * @param number2 second number
     * @return add result
     */
    T add(T number1, T number2);

    /**
     * Subtract two numbers.
     * @param number1 first number
     * @param number2 second number
     * @return subtract result
     */
    T subtract(T number1, T number2);

    /**
     * Multiply two numbers.
     * @param number1 first number
     * @param number2 second number
     * @return multiply result
     */
    T multiply(T number1, T number2);
}
