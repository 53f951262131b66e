/*
 * Formats time patterns for Chinese locales. It reuses PatternTimeFormat's pattern compilation and
 * formatting loop and changes only the field objects that createField returns. Many numeric fields
 * carry a format string whose %1$s slot receives the number, so at width four or more extra text
 * is printed around it. Week and month are printed through numeric fields rather than
 * DateFormatSymbols name tables. Instances are built through TimeFormat.getOrCreate with a
 * ChineseNumberFormatter, and every field reads the one Calendar that format positions first.
 */
package org.melvario.g.time;

import android.support.annotation.NonNull;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.melvario.number.NumberFormatter;

/**
 * chinese time format
 */
public class ChineseTimeFormat extends PatternTimeFormat {
  /**
   * Shared instance with an empty pattern and the US number formatter; format checks the pattern
   * with ObjectUtils.isEmpty before compiling anything.
   */
  public static final ChineseTimeFormat EMPTY = new ChineseTimeFormat("", NumberFormatter.US);
  ChineseTimeFormat(String pattern, NumberFormatter locale) {
    super(pattern, locale);
  }

  /**
   * Keyed by Calendar.DAY_OF_WEEK values, where Calendar.SUNDAY is 1 and MONDAY through SATURDAY
   * are 2 to 7; ChineseWeekField reads this table at width 3.
   */
  private static final Map<Integer, String> CHINESE_NUMERALS = new HashMap<Integer, String>();
  /**
   * Same keys as CHINESE_NUMERALS; ChineseWeekField reads it at width 4 or more.
   */
  private static final Map<Integer, String> WEEKDAY_NAMES = new HashMap<Integer, String>();

  static {
    CHINESE_NUMERALS.put(2, "\u4e00");
    CHINESE_NUMERALS.put(3, "\u4e8c");
    CHINESE_NUMERALS.put(4, "\u4e09");
    CHINESE_NUMERALS.put(5, "\u56db");
    CHINESE_NUMERALS.put(6, "\u4e94");
    CHINESE_NUMERALS.put(7, "\u516d");
    CHINESE_NUMERALS.put(1, "\u65e5");

    WEEKDAY_NAMES.put(2, "\u661f\u671f\u4e00");
    WEEKDAY_NAMES.put(3, "\u661f\u671f\u4e8c");
    WEEKDAY_NAMES.put(4, "\u661f\u671f\u4e09");
    WEEKDAY_NAMES.put(5, "\u661f\u671f\u56db");
    WEEKDAY_NAMES.put(6, "\u661f\u671f\u4e94");
    WEEKDAY_NAMES.put(7, "\u661f\u671f\u516d");
    WEEKDAY_NAMES.put(1, "\u661f\u671f\u5929");
  }

  @Override
  protected TokenField createField(char symbol, int fieldWidth) {
    // Every field built here shares this calendar, which format sets to the requested instant and
    // zone before any field appends.
    Calendar calendar = getCalendar();
    DateFormatSymbols symbols = (DateFormatSymbols) DateFormatSymbols.getInstance(getLocale()
        .locale()).clone();
    switch (symbol) {
      case 'G': // Era designator
        return new LookupField(symbol, fieldWidth, Calendar.ERA, calendar,
            symbols.getEras());
      case 'Y': // Year of century
        return new YearField(fieldWidth, calendar, "%1$s\u5e74", locale);
      case 'y': // Year
        return new FullYearField(fieldWidth, calendar, "%1$s\u5e74", locale);
      // Minutes and seconds pass a zeroText, so at width 3 or more a number that formatNumber
      // renders as one character gets that prefix; day and hour pass null and get no prefix.
      case 'm': // Minute in hour
        return new NumberField(symbol, fieldWidth, Calendar.MINUTE, calendar, "%1$s\u5206", locale,
            "\u96f6");
      case 's': // Second in minute
        return new NumberField(symbol, fieldWidth, Calendar.SECOND, calendar, "%1$s\u79d2", locale,
            "\u96f6");
      case 'z': // General time zone
        return new TimeZoneField(calendar);
      case 'd': // Date in month
        return new NumberField(symbol, fieldWidth, Calendar.DAY_OF_MONTH, calendar, "%1$s\u65e5",
            locale, null);
      case 'h': // Hour in am/pm (1-12)
        return new HourField(symbol, fieldWidth, calendar, "%1$s\u65f6", locale);
      case 'H': // Hour in day (0-23)
        return new NumberField(symbol, fieldWidth, Calendar.HOUR_OF_DAY, calendar, "%1$s\u65f6",
            locale, null);
      case 'S': // Millisecond
        return new MillisecondField(symbol, fieldWidth, calendar);
      case 'a': // Am/pm marker
        return new LookupField(symbol, fieldWidth, Calendar.AM_PM, calendar, symbols
            .getAmPmStrings());
      // Day of week and month use numeric subclasses here instead of the locale name arrays that
      // PatternTimeFormat uses.
      case 'w': // Day of week
        return new ChineseWeekField(fieldWidth, calendar, locale);
      case 'M': // Month in year
        return new ChineseMonthField(fieldWidth, calendar, "%1$s\u6708", locale);
      case 'C':
        return new CenturyField(fieldWidth, calendar, "%1$s\u4e16\u7eaa", locale);
      // Unknown letters compile to a NullField, which appends nothing.
      default:
        return new NullField(symbol, symbol);
    }
  }

  /**
   * Prints Calendar.DAY_OF_WEEK. Widths 1 and 2 go through NumberField as digits, so Monday is 2
   * and %ww gives 02. Width 3 looks the value up in CHINESE_NUMERALS, and wider tokens look it up
   * in WEEKDAY_NAMES.
   */
  static class ChineseWeekField extends NumberField {
    ChineseWeekField(int width, @NonNull Calendar calendar, @NonNull NumberFormatter locale) {
      super('w', width, Calendar.DAY_OF_WEEK, calendar, "\u5468%1$s", locale, "\u96f6");
    }

    @Override
    public StringBuffer formatValue(int value, StringBuffer buffer) {
      if (this.width <= 2) {
        return super.formatValue(value, buffer);
      } else if (this.width <= 3) {
        buffer.append(CHINESE_NUMERALS.get(value));
      } else {
        buffer.append(WEEKDAY_NAMES.get(value));
      }
      return buffer;
    }
  }

  /**
   * Calendar.MONTH is zero-based, so the value is raised by one before NumberField formats it.
   * January is 0 and prints as 1 at width 1, as 01 at width 2, or through the month pattern at
   * width 4 or more.
   */
  static class ChineseMonthField extends NumberField {

    ChineseMonthField(int width, @NonNull Calendar calendar, @NonNull String pattern,
        @NonNull NumberFormatter locale) {
      super('M', width, Calendar.MONTH, calendar, pattern, locale, null);
    }

    @Override
    public StringBuffer formatValue(int value, StringBuffer buffer) {
      return super.formatValue(value + 1, buffer);
    }
  }
}
