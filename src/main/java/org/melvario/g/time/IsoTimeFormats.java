/*
 * Converts between epoch milliseconds and ISO-style date strings through five pairs of
 * SimpleDateFormat, one per precision from milliseconds down to the hour. Each pair holds a
 * local-zone format built from a caller-supplied pattern and a fixed UTC format that ends in a
 * literal Z. initialize must run before any format or parse call; otherwise requireInstance throws
 * IllegalStateException. The synchronized methods then use the singleton's shared SimpleDateFormat
 * objects under the class lock, and parse chooses a pair purely by string length.
 */
package org.melvario.g.time;

import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.melvario.util.MimeType;
import org.melvario.util.ObjectUtils;

/**
 * transform iso time format string and long to each other
 */
public class IsoTimeFormats {

  /**
   * Pairs a local format with a UTC one; sample and utcSample supply the string lengths that parse
   * uses to recognise each format.
   */
  private static class FormatPair {
    final String sample;
    final SimpleDateFormat localFormat;
    final String utcSample;
    final SimpleDateFormat utcFormat;

    private FormatPair(String sample, SimpleDateFormat localFormat, SimpleDateFormat utcFormat) {
      this.sample = sample;
      this.localFormat = localFormat;
      // The zone is fixed when the pair is built, so later changes to the default zone do not
      // reach this format.
      localFormat.setTimeZone(TimeZone.getDefault());
      // Only the length of utcSample is used. For the millisecond pair it is 24 characters, one
      // more than the 23-character local sample, because of the trailing Z.
      utcSample = utcFormat.format(new Date(0));
      this.utcFormat = utcFormat;
      this.utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
  }

  private static IsoTimeFormats instance;

  private final FormatPair millisFormat;
  private final FormatPair dateTimeFormat;
  private final FormatPair dateFormat;
  private final FormatPair timeFormat;
  private final FormatPair hourFormat;

  /**
   * Order matters. parse walks this array and stops at the first pair whose local or UTC length
   * matches, so the date-time pair's 20-character UTC form is taken before the date pair's
   * identical UTC length is reached.
   */
  private final FormatPair[] formats;

  /**
   * Each local pattern must produce strings as long as the sample beside it, because parse matches
   * on length. The date pair reuses the full date-time UTC pattern.
   */
  private IsoTimeFormats(@NonNull String isoMillis, @NonNull String isoDateTime,
                         @NonNull String isoDate, @NonNull String isoTime, @NonNull String isoHour) {
    millisFormat = new FormatPair("2001-01-01T00:00:00.000", new SimpleDateFormat(isoMillis,
        Locale.getDefault()), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        Locale.US));
    dateTimeFormat = new FormatPair("2001-01-01T00:00:00", new SimpleDateFormat(
        isoDateTime, Locale.getDefault()), new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US));
    dateFormat = new FormatPair("2001-01-01", new SimpleDateFormat(isoDate,
        Locale.getDefault()), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US));
    timeFormat = new FormatPair("00:00:00", new SimpleDateFormat(isoTime,
        Locale.getDefault()), new SimpleDateFormat("HH:mm:ss'Z'", Locale.US));

    hourFormat = new FormatPair("00", new SimpleDateFormat(isoHour, Locale.getDefault()),
        new SimpleDateFormat("HH'Z'", Locale.US));

    formats = new FormatPair[]{millisFormat, dateTimeFormat, dateFormat, timeFormat, hourFormat};
  }

  /**
   * Only the first call builds the instance; later calls return it unchanged and ignore their
   * arguments.
   */
  public static synchronized IsoTimeFormats initialize(@NonNull String isoMillis,
                                                       @NonNull String isoDateTime, @NonNull String isoDate, @NonNull String isoTime,
                                                       @NonNull String isoHour) {
    if (instance == null) {
      instance = new IsoTimeFormats(isoMillis, isoDateTime, isoDate, isoTime, isoHour);
    }
    return instance;
  }

  private static IsoTimeFormats requireInstance() {
    if (instance == null) {
      throw new IllegalStateException(IsoTimeFormats.class.getSimpleName() + " not init.");
    }
    return instance;
  }

  /**
   * Only the DATE type selects the date-only pattern; any other type, including null, uses the
   * date-time pattern in the local zone.
   */
  public static synchronized String formatByType(long time, MimeType type) {
    if (MimeType.TimeMimeType.DATE.equals(type)) {
      return requireInstance().dateFormat.localFormat.format(new Date(time));
    } else {
      return requireInstance().dateTimeFormat.localFormat.format(new Date(time));
    }
  }

  /**
   * At least one flag must be true. Both true gives date and time, and one true gives the date or
   * the time alone, all in the local zone.
   */
  public static synchronized String formatByFlags(long time, boolean date, boolean times) {
    if (date && times) {
      return requireInstance().dateTimeFormat.localFormat.format(new Date(time));
    } else if (date) {
      return requireInstance().dateFormat.localFormat.format(new Date(time));
    } else if (times) {
      return requireInstance().timeFormat.localFormat.format(new Date(time));
    } else {
      throw new IllegalArgumentException("Parameter date & time both null.");
    }
  }

  @NonNull
  public static synchronized String formatHour(long time) {
    return requireInstance().hourFormat.localFormat.format(new Date(time));
  }

  /**
   * Makes the same choice as formatByFlags but with the UTC patterns, so the result ends in a
   * literal Z; the date-only choice still prints the full date-time UTC form.
   */
  public static synchronized String formatUtcByFlags(long time, boolean date, boolean times) {
    SimpleDateFormat format;
    if (date && times) {
      format = requireInstance().dateTimeFormat.utcFormat;
    } else if (date) {
      format = requireInstance().dateFormat.utcFormat;
    } else if (times) {
      format = requireInstance().timeFormat.utcFormat;
    } else {
      throw new IllegalArgumentException("Parameter date & time both null.");
    }
    return format.format(new Date(time));
  }

  /**
   * Any exception from parse yields defVal, including the IllegalStateException thrown before
   * initialize. Locking comes from the synchronized parse.
   */
  public static long parseOr(Object timeStr, long defVal) {
    try {
      return parse(timeStr);
    } catch (Exception e) {
      return defVal;
    }
  }

  public static synchronized long parse(Object timeStr) {
    // Empty input, as ObjectUtils.isEmptyValue decides it, maps to 0 rather than raising an error.
    if (ObjectUtils.isEmptyValue(timeStr)) {
      return 0;
    }
    if (Long.class.isInstance(timeStr)) {
      return (Long) timeStr;
    }

    if (!CharSequence.class.isInstance(timeStr)) {
      throw new IllegalArgumentException("Unsupported time string: " + timeStr);
    }
    String string = String.valueOf(timeStr);
    // Digit strings whose first digit is 1 to 9 are taken as epoch milliseconds, so "1500" returns
    // 1500. A leading zero fails this test, so "09" falls through to the length check and is
    // parsed by the hour pair.
    if (string.matches("[1-9]\\d*")) {
      return Long.parseLong(string);
    }

    int length = string.length();
    try {
      // Example: "2001-05-06" has 10 characters. It skips the millisecond pair (23/24) and the
      // date-time pair (19/20), then matches the date sample, so the local date format parses it.
      // A parse failure at the first length match is rethrown as IllegalArgumentException, and no
      // later pair is tried.
      for (FormatPair pair : requireInstance().formats) {
        if (pair.sample.length() == length) {
          return pair.localFormat.parse(string).getTime();
        }
        if (pair.utcSample.length() == length) {
          return pair.utcFormat.parse(string).getTime();
        }
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Unsupported time format: " + string, e);
    }
    // Reached when no pair's length matches, for example with a 12-character string.
    throw new IllegalArgumentException("Unsupported time format: " + string, null);
  }

}
