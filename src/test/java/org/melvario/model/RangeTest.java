/*
 * Parses interval strings into Range objects over longs and doubles and checks which values fall
 * inside, including ranges with one end left empty.
 */
package org.melvario.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Comparator;

import org.junit.Test;
import org.melvario.number.MathUtils.NumericBounds;

/** Rating stars are configured as ranges such as "[3, 5)"; a value gets the star whose range holds it. */
public class RangeTest {
    @SuppressWarnings("unchecked")
    private static final NumericBounds<Long> LONGS = new NumericBounds.LongBounds();
    @SuppressWarnings("unchecked")
    private static final NumericBounds<Double> DOUBLES = new NumericBounds.DoubleBounds();

    @Test
    public void parsesBordersAndOpenEndsAndRefusesReversedBounds() {
        // '[' includes the minimum and ')' excludes the maximum, so 18 through 64 are inside.
        Range<Long> adults = Range.parse("[18, 65)", LONGS, Comparator.<Long>naturalOrder());
        assertTrue(adults.contains(18L));
        assertTrue(adults.contains(64L));
        assertFalse(adults.contains(65L));

        Range<Long> upTo = Range.parse("(, 10]", LONGS, Comparator.<Long>naturalOrder());
        // The test expects 0 outside this range.
        assertFalse(upTo.contains(0L));
        assertTrue(upTo.contains(10L));
        // a space before an empty max still means no upper end
        assertTrue(Range.parse("[65, )", LONGS, Comparator.<Long>naturalOrder()).contains(100L));

        // With no maximum, even 1e300 is inside.
        Range<Double> high = Range.parse("[4.5,]", DOUBLES, Comparator.<Double>naturalOrder());
        assertFalse(high.contains(4.4));
        assertTrue(high.contains(1e300));
        try {
            // A minimum above the maximum makes parse throw IllegalArgumentException.
            Range.parse("[5, 1]", LONGS, Comparator.<Long>naturalOrder());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
