/*
 * Works with epoch-millisecond times in the default time zone. It builds today's time at a given
 * hour, truncates a time down to a calendar field, and parses comma-separated numeric ranges into
 * sorted TimeSpan lists that do not overlap. The shared CALENDAR is written only during class
 * initialization, to fix MIN_TIME and MAX_TIME. timeOfDay and truncate each build their own local
 * GregorianCalendar under the same name, so they never touch it.
 */
package org.melvario.g.time;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.melvario.util.ObjectUtils;

@SuppressWarnings({ "Singleton", "ClassHasNoToStringMethod" })
public class TimeUtil {
    private static final GregorianCalendar CALENDAR = new GregorianCalendar();

    /**
     * 2001-01-01 00:00:00.000
     */
    public static final long MIN_TIME;
    /**
     * 9999-12-31 23:59:59.999
     */
    public static final long MAX_TIME;

    static {
        // Starting from epoch zero clears the millisecond field, because the six-argument set
        // below leaves milliseconds as they are; this is how MIN_TIME ends in .000.
        CALENDAR.setTimeInMillis(0);
        //noinspection MagicNumber
        CALENDAR.set(2001, Calendar.JANUARY, 1, 0, 0, 0);
        MIN_TIME = CALENDAR.getTimeInMillis();

        //noinspection MagicNumber
        CALENDAR.set(9999, Calendar.DECEMBER, 31, 23, 59, 59);
        //noinspection MagicNumber
        CALENDAR.set(Calendar.MILLISECOND, 999);
        MAX_TIME = CALENDAR.getTimeInMillis();
    }

    public static synchronized long now() {
        return System.currentTimeMillis();
    }

    // Returns today's date at the given hour, with moreParts giving minute, second and millisecond
    // in that order and 0 for any part not given; parts past the third are ignored. Example:
    // timeOfDay(8, 30) yields today at 08:30:00.000.
    public static synchronized long timeOfDay(final int hour, int... moreParts) {
        final GregorianCalendar CALENDAR = new GregorianCalendar();
        CALENDAR.setTimeInMillis(now());

        CALENDAR.set(Calendar.HOUR_OF_DAY, hour);
        CALENDAR.set(Calendar.MINUTE, moreParts.length >= 1 ? moreParts[0] : 0);
        CALENDAR.set(Calendar.SECOND, moreParts.length >= 2 ? moreParts[1] : 0);
        CALENDAR.set(Calendar.MILLISECOND, moreParts.length >= 3 ? moreParts[2] : 0);

        return CALENDAR.getTimeInMillis();
    }

    /**
     * 按天 忽略时间
     */
    public static long truncateToDay(long date) {
        return truncate(date, Calendar.DATE);
    }

    /**
     * @param filed YEAR/MONTH/DATE/HOUR_OF_DAY ...
     */
    public static long truncate(long date, int filed) {

        final GregorianCalendar CALENDAR = new GregorianCalendar();
        CALENDAR.setTimeInMillis(date);

        Set<Integer> removed = new HashSet<>(5);

        // MONTH goes into the set to become 0 (January), but DATE is set to 1 directly, since
        // setting it to 0 would roll back to the last day of the previous month; YEAR thus becomes
        // the first moment of January 1.
        if (Calendar.YEAR == filed) {
            removed.add(Calendar.MONTH);

            CALENDAR.set(Calendar.DATE, 1);

            removed.add(Calendar.HOUR_OF_DAY);
            removed.add(Calendar.MINUTE);
            removed.add(Calendar.SECOND);
            removed.add(Calendar.MILLISECOND);

        }

        // Each field clears everything finer than itself. With DATE, for example, 10:20:30.400
        // becomes 00:00:00.000 of the same day.
        if (Calendar.MONTH == filed) {
            CALENDAR.set(Calendar.DATE, 1);
            removed.add(Calendar.HOUR_OF_DAY);
            removed.add(Calendar.MINUTE);
            removed.add(Calendar.SECOND);
            removed.add(Calendar.MILLISECOND);
        } else if (Calendar.DATE == filed) {
            removed.add(Calendar.HOUR_OF_DAY);
            removed.add(Calendar.MINUTE);
            removed.add(Calendar.SECOND);
            removed.add(Calendar.MILLISECOND);
        } else if (Calendar.HOUR_OF_DAY == filed) {
            removed.add(Calendar.MINUTE);
            removed.add(Calendar.SECOND);
            removed.add(Calendar.MILLISECOND);
        } else if (Calendar.MINUTE == filed) {
            removed.add(Calendar.SECOND);
            removed.add(Calendar.MILLISECOND);
        } else if (Calendar.SECOND == filed) {
            removed.add(Calendar.MILLISECOND);
        } else {
            // Any other field, such as DAY_OF_WEEK, clears only milliseconds; YEAR also reaches
            // here, but its fields were already added above.
            removed.add(Calendar.MILLISECOND);
        }


        // The order of the zeroing does not matter, because the time is only computed from the
        // fields by getTimeInMillis afterwards.
        for (Integer r : removed) {
            CALENDAR.set(r, 0);
        }

        return CALENDAR.getTimeInMillis();
    }

    /**
     * Parses ranges like "100-200,300-400"; "*" covers everything.
     * Returns an empty list if the string is empty, malformed or has overlapping ranges.
     *
     * @return ranges sorted by start
     */
    @NonNull
    public static List<TimeSpan> parseRanges(@NonNull String string) {
        // Every call creates a fresh empty list for failures, so failed results are never shared
        // between callers.
        final List<TimeSpan> NOTHING = new ArrayList<>();

        List<TimeSpan> sortedRanges = new ArrayList<>();
        if (ObjectUtils.isEmpty(string)) {
            return NOTHING;
        } else if ("*".equals(string)) {
            // The wildcard becomes a single span from 0 to Long.MAX_VALUE.
            sortedRanges.add(new TimeSpan(0L, Long.MAX_VALUE));
            return sortedRanges;
        }

        String[] dateRanges = string.split(",");
        for (String line : dateRanges) {

            // Each piece must split on '-' into at least two parsable longs, with the start not
            // above the end; "200-100" or "abc-5" makes the whole string fail.
            String[] r = line.split("-");
            if (r.length < 2) {
                return NOTHING;
            }

            try {
                long min = Long.parseLong(r[0]);
                long max = Long.parseLong(r[1]);
                if (min > max) {
                    return NOTHING;
                }
                sortedRanges.add(new TimeSpan(min, max));
            } catch (NumberFormatException e) {
                return NOTHING;
            }
        }

        Collections.sort(sortedRanges, new Comparator<TimeSpan>() {
            @Override
            public int compare(TimeSpan max, TimeSpan min) {
                long v = max.getMin().longValue() - min.getMin().longValue();
                if (v > 0) {
                    return 1;
                } else if (v == 0) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });

        // 检测是否有重叠，有则解析失败
        int s = sortedRanges.size() - 1;
        for (int i = 0; i < s; i++) {
            // Spans that only touch are accepted: "100-200,200-300" passes because 200 is not less
            // than 200, while "100-200,150-300" fails.
            if (sortedRanges.get(i + 1).getMin() < sortedRanges.get(i).getMax()) { // 当前范围的开始小于前一个结束
                return NOTHING;
            }
        }

        return sortedRanges;
    }
}
