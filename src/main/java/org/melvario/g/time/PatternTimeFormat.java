/*
 * Turns a compiled token list into text for one instant. The base class compiles the pattern into
 * literal and symbol tokens, calling createField for each symbol. format then sets a single
 * GregorianCalendar to the time and zone and lets each token append itself. CalendarField
 * subclasses read their value from that calendar rather than from the time argument, so format
 * must set the calendar first. Numeric fields choose their output by width, and text fields use
 * the locale's DateFormatSymbols names.
 */
package org.melvario.g.time;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.melvario.number.NumberFormatter;
import org.melvario.util.ObjectUtils;

/**
 * dynamic pattern time format
 */
public class PatternTimeFormat extends TimeFormat {

  /**
   * Every field this instance creates shares this calendar, so format calls on one instance
   * overwrite each other's calendar state.
   */
  @NonNull
  private final Calendar calendar;

  protected PatternTimeFormat(String pattern, NumberFormatter locale) {
    super(pattern, locale);
    this.calendar = new GregorianCalendar();
  }

  /**
   * Uses the English number formatter; TimeFormat.getOrCreate also uses this constructor for
   * non-Chinese locales.
   */
  public PatternTimeFormat(String pattern) {
    this(pattern, new NumberFormatter.EnglishFormatter());
  }

  @Override
  public final String format(long time) {
    // An empty pattern returns before the tokens are compiled or the calendar is touched.
    if (ObjectUtils.isEmpty(getPattern())) {
      return "";
    }
    // Setting the instant before the zone keeps the instant and recomputes the calendar fields in
    // that zone. getTimeZone also forces compilation, so a %Z offset in the pattern is already
    // applied at this point.
    calendar.setTimeInMillis(time);
    calendar.setTimeZone(getTimeZone());
    StringBuffer buffer = new StringBuffer(getPattern().length());
    for (TokenField field : getTokens()) {
      field.appendTo(time, buffer);
    }
    return buffer.toString();
  }

  @Override
  protected TokenField createField(char symbol, int fieldWidth) {
    // Era, am/pm, weekday and month names come from the Java locale of this format's number
    // formatter.
    DateFormatSymbols symbols =
        (DateFormatSymbols) DateFormatSymbols.getInstance(getLocale().locale()).clone();
    Calendar calendar = getCalendar();

    switch (symbol) {
    case 'G': // Era designator
      return new LookupField(symbol, fieldWidth, Calendar.ERA, calendar, symbols
          .getEras());
    case 'Y': // Year of century
      // Every pattern here is the bare %1$s, so width four or more adds nothing around the number.
      return new YearField(fieldWidth, calendar, "%1$s", locale);
    case 'y': // Year
      return new FullYearField(fieldWidth, calendar, "%1$s", locale);
    case 'm': // Minute in hour
      return new NumberField(symbol, fieldWidth, Calendar.MINUTE, calendar, "%1$s", locale, "0");
    case 's': // Second in minute
      return new NumberField(symbol, fieldWidth, Calendar.SECOND, calendar, "%1$s", locale, "0");
    case 'z': // General time zone
      return new TimeZoneField(calendar);
    case 'd': // Date in month
      return new NumberField(symbol, fieldWidth, Calendar.DAY_OF_MONTH, calendar, "%1$s", locale,
          null);
    case 'h': // Hour in am/pm (1-12)
      return new HourField(symbol, fieldWidth, calendar, "%1$s", locale);
    case 'H': // Hour in day (0-23)
      return new NumberField(symbol, fieldWidth, Calendar.HOUR_OF_DAY, calendar, "%1$s", locale,
          null);
    case 'S': // Millisecond
      return new MillisecondField(symbol, fieldWidth, calendar);
    case 'a': // Am/pm marker
      return new LookupField(symbol, fieldWidth, Calendar.AM_PM, calendar, symbols
          .getAmPmStrings());
    case 'w': // Day of week
      return new WeekdayField(symbol, fieldWidth, calendar, symbols);
    case 'M': // Month in year
      return new MonthField(symbol, fieldWidth, calendar, symbols);
    case 'C':
      return new CenturyField(fieldWidth, calendar, "%1$s", locale);
    // Unsupported letters compile to NullField and print nothing.
    default:
      return new NullField(symbol, symbol);
    }
  }

  @NonNull
  protected final Calendar getCalendar() {
    return calendar;
  }

  /**
   * Two-digit year: 2024 becomes 24, and 2005 becomes 5, which NumberField pads to 05 at width 2.
   * Width 3 uses formatDigits, and width 4 or more also applies the pattern.
   */
  static class YearField extends NumberField {
    YearField(int width, @NonNull Calendar calendar, @NonNull String pattern,
        @NonNull NumberFormatter locale) {
      super('Y', width, Calendar.YEAR, calendar, pattern, locale, null);
    }

    @Override
    public StringBuffer formatValue(int value, StringBuffer buffer) {
      value %= 100;
      if (this.width <= 2) {
        return super.formatValue(value, buffer);
      } else if (this.width <= 3) {
        buffer.append(this.locale.formatDigits(value));
      } else {
        buffer.append(String.format(pattern, this.locale.formatDigits(value)));
      }
      return buffer;
    }
  }

  /**
   * Century by integer division of the year, so 2024 gives 20. Widths up to 2 print digits, wider
   * ones go through formatNumber, and from width 4 the pattern is applied as well.
   */
  static class CenturyField extends NumberField {
    CenturyField(int width, @NonNull Calendar calendar, @NonNull String pattern,
        @NonNull NumberFormatter locale) {
      super('C', width, Calendar.YEAR, calendar, pattern, locale, null);
    }

    @Override
    public StringBuffer formatValue(int value, StringBuffer buffer) {
      value /= 100;
      if (this.width <= 2) {
        return super.formatValue(value, buffer);
      } else if (this.width <= 3) {
        buffer.append(this.locale.formatNumber(value));
      } else {
        buffer.append(String.format(pattern, this.locale.formatNumber(value)));
      }
      return buffer;
    }
  }

  /**
   * Prints the full year with no truncation: %yy still prints 2024, because widths up to 2 append
   * the int directly.
   */
  static class FullYearField extends PatternField {
    FullYearField(int width, @NonNull Calendar calendar, @NonNull String pattern,
        @NonNull NumberFormatter locale) {
      super('y', width, Calendar.YEAR, calendar, locale, pattern);
    }

    @Override
    public StringBuffer formatValue(int value, StringBuffer buffer) {
      if (this.width <= 2) {
        buffer.append(value);
      } else if (this.width <= 3) {
        buffer.append(this.locale.formatDigits(value));
      } else {
        buffer.append(String.format(pattern, this.locale.formatDigits(value)));
      }
      return buffer;
    }
  }

  static class HourField extends NumberField {
    HourField(char symbol, int width, @NonNull Calendar calendar, @NonNull String pattern,
        @NonNull NumberFormatter locale) {
      super(symbol, width, Calendar.HOUR, calendar, pattern, locale, null);
    }

    @Override
    public StringBuffer formatValue(int value, StringBuffer buffer) {
      // Calendar.HOUR is 0-11, so noon and midnight (0) print as 12.
      return super.formatValue(value == 0 ? 12 : value, buffer);
    }
  }

  static class NumberField extends PatternField {
    /**
     * Prefix for one-character formatNumber output at width 3 or more; null means no prefix.
     */
    @Nullable
    private final String zeroText;

    NumberField(char symbol, int width, int field, @NonNull Calendar calendar,
        @NonNull String pattern, @NonNull NumberFormatter locale, @Nullable String zeroText) {
      super(symbol, width, field, calendar, locale, pattern);
      this.zeroText = zeroText;
    }

    /**
     * Width 1 prints the plain value. Width 2 pads values below 10, so 7 gives 07 and 123 stays
     * 123. From width 3, values other than zero go through formatNumber, take zeroText in front
     * when the result is one character, and from width 4 fill the field's pattern.
     */
    @Override
    public StringBuffer formatValue(int value, StringBuffer buffer) {
      if (this.width <= 1) {
        buffer.append(value);
      } else if (this.width <= 2) {
        if (value < 10) {
          buffer.append('0');
          buffer.append(value);
        } else {
          buffer.append(value);
        }
      } else {
        // Zero takes this fixed string in every locale and skips both zeroText and the pattern.
        if (value == 0) {
          buffer.append("\u96f6");
          return buffer;
        }

        CharSequence text = this.locale.formatNumber(value);
        if (text.length() == 1 && zeroText != null) {
          text = zeroText + text;
        }
        if (this.width <= 3) {
          buffer.append(text);
        } else {
          buffer.append(String.format(pattern, text));
        }
      }
      return buffer;
    }
  }

  /**
   * Adds the number formatter and the %1$s pattern that the wider numeric tokens use.
   */
  abstract static class PatternField extends CalendarField {

    @NonNull
    final NumberFormatter locale;
    @NonNull
    final String pattern;

    public PatternField(char symbol, int width, int field, @NonNull Calendar calendar,
        @NonNull NumberFormatter locale, @NonNull String pattern) {
      super(symbol, width, field, calendar);
      this.locale = locale;
      this.pattern = pattern;
    }
  }

  /**
   * Reads milliseconds by setting the shared calendar to the time itself, then prints through
   * NumericField. 456 gives 4 at width 1, 45 at width 2 and 456 at width 3 or more.
   */
  static class MillisecondField extends NumericField {

    final Calendar calendar;

    /**
     * @param symbol symbol
     * @param width  field width
     */
    public MillisecondField(char symbol, int width, Calendar calendar) {
      super(symbol, width);
      this.calendar = calendar;
    }

    @Override
    public int getValue(long time) {
      this.calendar.setTimeInMillis(time);
      return this.calendar.get(Calendar.MILLISECOND);
    }
  }

  /**
   * Calendar.DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, matching the indexes of the
   * DateFormatSymbols weekday arrays, whose slot 0 is empty. Width 3 gives the short name and
   * wider tokens the long name.
   */
  private static class WeekdayField extends TextField {

    public WeekdayField(char symbol, int width, @NonNull Calendar calendar,
        @NonNull DateFormatSymbols symbols) {
      super(symbol, width, calendar, Calendar.DAY_OF_WEEK,
          symbols.getShortWeekdays(), symbols.getWeekdays());
    }
  }

  private static class MonthField extends TextField {

    public MonthField(char symbol, int width, @NonNull Calendar calendar,
        @NonNull DateFormatSymbols symbols) {
      super(symbol, width, calendar, Calendar.MONTH,
          symbols.getShortMonths(), symbols.getMonths());
    }

    @Override
    public StringBuffer formatValue(int value, StringBuffer buffer) {
      // Calendar.MONTH is zero-based: a number prints one more, a name indexes from 0.
      return super.formatValue(this.width <= 2 ? value + 1 : value, buffer);
    }
  }

  /**
   * Widths up to 2 print the value as digits, padded at width 2. Width 3 indexes shortNames and
   * width 4 or more indexes longNames, so the value must be a valid index into those arrays.
   */
  abstract static class TextField extends CalendarField {

    final String[] shortNames;

    final String[] longNames;

    public TextField(char symbol, int width, @NonNull Calendar calendar, int field,
        @NonNull String[] shortNames, @NonNull String[] longNames) {
      super(symbol, width, field, calendar);
      this.shortNames = shortNames;
      this.longNames = longNames;
    }

    @Override
    public StringBuffer formatValue(int value, StringBuffer buffer) {
      if (this.width <= 1) {
        buffer.append(value);
      } else if (this.width <= 2) {
        if (value < 10) {
          buffer.append('0');
          buffer.append(value);
        } else {
          buffer.append(value);
        }
      } else if (this.width <= 3) {
        buffer.append(this.shortNames[value]);
      } else {
        buffer.append(this.longNames[value]);
      }
      return buffer;
    }
  }

  /**
   * Prints names[value] whatever the width; for example, a Calendar.AM_PM value of 1 picks the
   * second am/pm string.
   */
  static class LookupField extends CalendarField {

    final String[] names;

    public LookupField(char symbol, int width, int field, @NonNull Calendar calendar,
        @NonNull String[] names) {
      super(symbol, width, field, calendar);
      this.names = names;
    }

    @Override
    public final StringBuffer formatValue(int value, StringBuffer buffer) {
      buffer.append(this.names[value]);
      return buffer;
    }
  }

  abstract static class CalendarField extends SymbolField {

    private final int field;
    @NonNull
    final Calendar calendar;

    public CalendarField(char symbol, int width, int field, @NonNull Calendar calendar) {
      super(symbol, width);
      this.calendar = calendar;
      this.field = field;
    }

    /**
     * Reads the field from the shared calendar, which is why format sets the calendar before
     * iterating the tokens.
     */
    @Override
    public final int getValue(long time) {
      // no use time param
      return calendar.get(this.field);
    }
  }

  /**
   * Prints the display name of the zone that format set on the calendar.
   */
  static class TimeZoneField extends TokenField {
    private final Calendar calendar;

    public TimeZoneField(Calendar calendar) {
      this.calendar = calendar;
    }

    @Override
    public StringBuffer appendTo(long time, StringBuffer buffer) {
      buffer.append(calendar.getTimeZone().getDisplayName());
      return buffer;
    }
  }

}
