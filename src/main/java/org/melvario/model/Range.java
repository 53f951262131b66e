/*
 * An immutable interval over any type ordered by a Comparator, with each end independently
 * inclusive or exclusive according to a two-bit mask. parse builds one from interval notation such
 * as "[18, 65)", toString writes the same notation back, and contains tests a value against both
 * ends. equals and hashCode use the bounds and the mask, not the comparator.
 */
package org.melvario.model;

import android.support.annotation.NonNull;

import org.melvario.util.ObjectUtils;
import org.melvario.number.MathUtils.NumericBounds;

import java.util.Comparator;

public class Range<T> {

    /**
     * Bit 1 marks the min end inclusive and bit 0 the max end, so MIN_INCLUSIVE | MAX_INCLUSIVE
     * equals INCLUSIVE_INCLUSIVE, 3.
     */
    public static final int EXCLUSIVE_EXCLUSIVE = 0;
    public static final int EXCLUSIVE_INCLUSIVE = 0x1;
    public static final int INCLUSIVE_EXCLUSIVE = 0x2;
    public static final int INCLUSIVE_INCLUSIVE = 0x3;
    public static final int MAX_INCLUSIVE = 0x1;
    public static final int MIN_INCLUSIVE = 0x2;

    @NonNull
    private final T minValue;

    @NonNull
    private final T maxValue;

    private final int border; // bit 0: max border, bit 1 min border

    private final Comparator<T> comparator;

    public Range(T min, T max, int border, Comparator<T> comparator) {
        this.minValue = ObjectUtils.requireNonNull(min, "min value must not be null");
        this.maxValue = ObjectUtils.requireNonNull(max, "max value must not be null");
        this.comparator = ObjectUtils.requireNonNull(comparator, "comparator must not be null");
        // Only the low two bits are kept, so for example 7 is stored as 3.
        this.border = border & 3;

        // min equal to max is allowed; with either end exclusive such a range contains nothing.
        if (comparator.compare(min, max) > 0) {
            throw new IllegalArgumentException("min value must be less than or equal to max value: min=" + min + ", max=" + max);
        }
    }

    /**
     * Parses a range such as "[18, 65)"; an empty bound takes the processor's
     * zero or maximum value.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public static <T extends Comparable<? super T>> Range<T> parse(String description, NumericBounds<T> numberProcessor, Comparator<T> comparator) {
        // Expects exactly one comma: without one strings[1] throws ArrayIndexOutOfBoundsException,
        // and text after a second comma is ignored.
        int border = EXCLUSIVE_EXCLUSIVE;
        String[] strings = description.split(",");

        // Any first character other than '[' means exclusive; trace for "[18, 65)": '[' sets 2,
        // the last char ')' adds nothing, bounds "18" and "65", giving min inclusive and max
        // exclusive.
        if ('[' == strings[0].charAt(0)) border = MIN_INCLUSIVE;
        if (']' == strings[1].charAt(strings[1].length() - 1)) border |= MAX_INCLUSIVE;

        // Strips only the first and last characters before trimming, so whitespace outside the
        // brackets would be kept as part of a bound and defeat the bracket checks.
        String minValue = strings[0].substring(1).trim();
        String maxValue = strings[1].substring(0, strings[1].length() - 1).trim();

        // An empty min becomes the default (zero) rather than a type minimum, so "(, 10]" starts at zero.
        T min = ObjectUtils.isEmpty(minValue) ? numberProcessor.getDefault() : numberProcessor.parse(minValue);
        // An empty max becomes the processor's maximum, so "[5, ]" reaches up to that maximum,
        // inclusive.
        T max = ObjectUtils.isEmpty(maxValue) ? numberProcessor.getMaximum() : numberProcessor.parse(maxValue);

        return new Range<T>(min, max, border, comparator);
    }

    @Override
    public String toString() {
        // Writes the same notation parse reads, for example "[18, 65)".
        return String.format("%s%s, %s%s", isMinInclusive() ? '[' : '(', minValue, maxValue, isMaxInclusive() ? ']' : ')');
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        } else if (this == other) {
            return true;
        } else if (other instanceof Range) {
            @SuppressWarnings("unchecked")
            Range<T> that = (Range<T>) other;
            // Uses equals on the bounds, not the comparator, so bounds the comparator treats as
            // equal can still make ranges unequal.
            return this.minValue.equals(that.minValue) && this.maxValue.equals(that.maxValue) && this.border == that.border;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = minValue.hashCode();
        result = 31 * result + maxValue.hashCode();
        result = 31 * result + border;
        return result;
    }

    @NonNull
    public T getMin() {
        return minValue;
    }

    @NonNull
    public T getMax() {
        return maxValue;
    }

    public boolean isMinInclusive() {
        return (border & MIN_INCLUSIVE) != 0;
    }

    public boolean isMaxInclusive() {
        return (border & MAX_INCLUSIVE) != 0;
    }

    /**
     * A null target is rejected before any comparison; with "[18, 65)", 18 is contained and 65 is
     * not.
     */
    public boolean contains(T target) {
        ObjectUtils.requireNonNull(target, "value must not be null");
        boolean l = (isMinInclusive() ? comparator.compare(target, minValue) >= 0 : comparator.compare(target, minValue) > 0);
        boolean r = (isMaxInclusive() ? comparator.compare(target, maxValue) <= 0 : comparator.compare(target, maxValue) < 0);
        return l && r;
    }

}
