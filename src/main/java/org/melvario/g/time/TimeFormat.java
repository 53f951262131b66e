/*
 * Caches compiled formatters and compiles pattern strings into token lists for subclasses to
 * print. A percent sign followed by a repeated letter marks a field, with the repeat count as its
 * width (%yyyy, %MM); %% is a literal percent, and single quotes enclose literal text. %Z, with an
 * optional +hhmm or -hhmm offset, fixes the time zone instead of printing anything. getOrCreate
 * chooses ChineseTimeFormat for Chinese-language locales and PatternTimeFormat otherwise.
 * Compilation waits for the first getTokens call, which calls the subclass's createField for each
 * field.
 */
package org.melvario.g.time;

import android.os.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.melvario.number.ChineseNumberFormatter;
import org.melvario.number.NumberFormatter;
import org.melvario.util.LogUtil;

/**
 * time formatter.
 */
public abstract class TimeFormat {
  /**
   * compiled formats, keyed by pattern, locale and flag
   */
  private static final Map<String, TimeFormat> CACHE = new HashMap<>();

  /**
   * Joins pattern, locale and flag into one key, for example "%HH/zh_CN/true".
   */
  private static String cacheKey(String pattern, Locale locale, boolean flag) {
    return pattern + '/' + locale.toString() + '/' + flag;
  }

  /**
   * The fallback is built on every call, even on a cache hit, and is used only if creating the
   * chosen format throws.
   */
  public static TimeFormat getInstance(String pattern) {
    return getOrCreate(pattern, Locale.getDefault(), false, new PatternTimeFormat(pattern));
  }

  public static TimeFormat getOrCreate(
      String pattern, Locale locale, boolean flag, TimeFormat fallback) {
    String key = cacheKey(pattern, locale, flag);
    TimeFormat format = CACHE.get(key);
    // While a debugger is attached, the cached entry is ignored and a fresh format is built and
    // stored on each call.
    if (Debug.isDebuggerConnected()) {
      format = null;
    }
    if (format == null) {
      // The pattern is not parsed here but on the first getTokens call, so pattern errors such as
      // a bad %Z offset surface from format.
      try {
        // Only the language is compared, so every Chinese regional locale gets ChineseTimeFormat.
        // flag reaches only ChineseNumberFormatter; otherwise it just keys the cache.
        if (Locale.CHINESE.getLanguage().equals(locale.getLanguage())) {
          format = new ChineseTimeFormat(pattern, new ChineseNumberFormatter(flag));
        } else {
          format = new PatternTimeFormat(pattern);
        }
      } catch (Exception e) {
        LogUtil.error("YoTimeFormat", "compile time format failed: " + pattern, e);
        if (fallback != null) {
          format = fallback;
        } else {
          throw new IllegalArgumentException("unsupported time format: " + pattern, e);
        }
      }
      // Stored even when it is the fallback, so later calls with the same key reuse it.
      CACHE.put(key, format);
    }
    return format;
  }

  private final String pattern;

  final NumberFormatter locale;

  /**
   * Built once, on first use, and never rebuilt; compiling may also set timeZone.
   */
  private List<TokenField> tokens;
  /**
   * Set by a %Z token during compilation; otherwise the default zone on the first getTimeZone
   * call.
   */
  private TimeZone timeZone;

  protected TimeFormat(String pattern, NumberFormatter locale) {
    this.pattern = pattern;
    this.locale = locale;
  }

  public NumberFormatter getLocale() {
    return locale;
  }

  public String getPattern() {
    return pattern;
  }

  public List<TokenField> getTokens() {
    if (tokens == null) {
      tokens = Collections.unmodifiableList(compile(pattern));
    }
    return tokens;
  }

  public TimeZone getTimeZone() {
    // Compiling first lets a %Z token set timeZone before the default is filled in.
    getTokens();
    if (timeZone == null) {
      timeZone = TimeZone.getDefault();
    }
    return timeZone;
  }

  public abstract String format(long time);

  /**
   * Splits the pattern into quoted literal runs and unquoted runs, and passes each unquoted run to
   * appendTokens. Inside quotes a doubled quote gives one quote, so 'it''s' yields the literal
   * it's. A quote followed by any other character closes the run, so %H'h'%m gives the field run
   * %H, the literal h, then %m.
   */
  private List<TokenField> compile(String pattern) {
    List<TokenField> list = new ArrayList<>();
    StringBuffer buffer = new StringBuffer();
    boolean inQuote = false;
    char lastChar = 0;
    int length = pattern.length();
    for (int i = 0; i < length; i++) {
      char c = pattern.charAt(i);
      // Outside quotes, a quote flushes pending text and opens a quoted run. Inside, a first quote
      // is only remembered in lastChar, so the next character decides whether it was doubled or
      // closing.
      if ('\'' == c) {
        if (!inQuote) {
          appendTokens(buffer, list);
          inQuote = true;
          lastChar = 0;
          continue;
        } else if ('\'' == lastChar) {
          buffer.append('\'');
          lastChar = 0;
          continue;
        }
      } else {
        if (inQuote && '\'' == lastChar) {
          LiteralField field = takeLiteral(buffer);
          buffer = new StringBuffer();
          list.add(field);
          inQuote = false;
        }
        buffer.append(c);
      }
      lastChar = c;
    }
    // Text left inside an open or just-closed quote becomes a literal; any other remaining text is
    // parsed for fields.
    if (buffer.length() > 0) {
      if (inQuote) {
        list.add(takeLiteral(buffer));
      } else {
        appendTokens(buffer, list);
      }
    }
    return list;
  }

  /**
   * LiteralField copies the text into a String, so clearing the shared buffer afterwards leaves
   * the field intact.
   */
  private LiteralField takeLiteral(StringBuffer buffer) {
    LiteralField field = new LiteralField(buffer);
    buffer.delete(0, buffer.length());
    return field;
  }

  /**
   * Parses one unquoted run. A run of zero or one character stays a literal, so a lone % prints as
   * is. Otherwise % starts a field, and the letter after it with its repeats sets symbol and
   * width. The first different character ends the field and starts literal text, so %yyyy-%MM
   * gives y width 4, literal -, and M width 2. A % met while reading a field closes it, so %H%m
   * gives two width-1 fields.
   */
  private void appendTokens(StringBuffer buffer, List<TokenField> list) {
    if (buffer.length() <= 1) {
      list.add(new LiteralField(buffer));
    } else {
      boolean readField = false;
      StringBuffer literal = new StringBuffer();
      char lastSymbol = 0;
      int symbolCount = 0;
      int length = buffer.length();
      for (int i = 0; i < length; i++) {
        char c = buffer.charAt(i);
        if ('%' == c) {
          if (!readField) {
            list.add(new LiteralField(literal));
            literal.delete(0, literal.length());
            readField = true;
            lastSymbol = c;
          } else if ('%' == lastSymbol) {
            literal.append('%');
            readField = false;
            lastSymbol = 0;
            // clear last symbol
          } else {
            list.add(createField(lastSymbol, symbolCount));
            readField = true;
            lastSymbol = c;
            symbolCount = 0;
          }
        } else if (!readField) {
          literal.append(c);
        } else {
          if ('%' == lastSymbol) {
            if (literal.length() > 0) {
              list.add(new LiteralField(literal));
              literal.delete(0, literal.length());
            }
            // %Z produces no token; parseTimeZone sets timeZone and returns how many offset
            // characters the loop must skip.
            if ('Z' != c) {
              lastSymbol = c;
              symbolCount = 1;
              // decode symbol
              continue;
            }
            i += parseTimeZone(buffer, i);
            lastSymbol = 0;
            symbolCount = 0;
          } else if (lastSymbol == c) {
            symbolCount++;
            continue;
          } else {
            list.add(createField(lastSymbol, symbolCount));
            literal.append(c);
          }
          readField = false;
          lastSymbol = 0;
          symbolCount = 0;
        }
      }

      // A trailing field is emitted here; a lone % after other text at the end emits nothing.
      if (readField && symbolCount > 0) {
        list.add(createField(lastSymbol, symbolCount));
      } else if (literal.length() > 0) {
        list.add(new LiteralField(literal));
      }
    }
    // Cleared because compile keeps appending to the same buffer after this flush.
    buffer.delete(0, buffer.length());
  }

  /**
   * Returns how many characters after the Z it consumed: 0 when Z ends the run, and 5 for an
   * offset, so +0800 gives GMT+0800. Any other text after the Z throws IllegalArgumentException,
   * %Z %H included, because exactly a sign and four digits must follow.
   */
  private int parseTimeZone(StringBuffer buffer, int symbolIndex) {
    // an offset such as +0800 may follow the 'Z'; without one the zone is UTC
    int start = symbolIndex + 1;
    if (start >= buffer.length()) {
      timeZone = TimeZone.getTimeZone("UTC");
      return 0;
    }
    if (symbolIndex + 5 >= buffer.length()) {
      throw new IllegalArgumentException("invalid timezone param: "
          + buffer.substring(symbolIndex - 1));
    }
    String zone = buffer.substring(start, symbolIndex + 6);
    if (!zone.matches("[+-][0-9]{4}")) {
      throw new IllegalArgumentException("invalid timezone param: "
          + buffer.substring(symbolIndex - 1));
    }
    timeZone = TimeZone.getTimeZone("GMT" + zone);
    return 5;
  }

  protected abstract TokenField createField(char symbol, int fieldWidth);

  /**
   * Each compiled token appends its text for an instant to the buffer and returns that buffer.
   */
  public abstract static class TokenField {
    public abstract StringBuffer appendTo(long time, StringBuffer buffer);
  }

  public static class LiteralField extends TokenField {

    private final String text;

    public LiteralField(CharSequence text) {
      this.text = text.toString();
    }

    @Override
    public StringBuffer appendTo(long time, StringBuffer buffer) {
      // no use time param
      buffer.append(this.text);
      return buffer;
    }

  }

  /**
   * Symbol tokens keep their letter and width, the width being the repeat count; appendTo reads
   * the int value and then formats it.
   */
  public abstract static class SymbolField extends TokenField {

    final char symbol;
    final int width;

    public SymbolField(char symbol, int width) {
      this.symbol = symbol;
      this.width = width;
    }

    @Override
    public final StringBuffer appendTo(long time, StringBuffer buffer) {
      return formatValue(this.getValue(time), buffer);
    }

    public abstract int getValue(long time);

    public abstract StringBuffer formatValue(int value, StringBuffer buffer);
  }

  /**
   * Created for unknown symbols; it prints nothing.
   */
  public static class NullField extends SymbolField {

    NullField(char symbol, int width) {
      super(symbol, width);
    }

    @Override
    public int getValue(long time) {
      return 0;
    }

    @Override
    public StringBuffer formatValue(int value, StringBuffer buffer) {
      // no use value param
      return buffer;
    }
  }

  public abstract static class NumericField extends SymbolField {
    /**
     * @param symbol symbol
     * @param width  field width
     */
    public NumericField(char symbol, int width) {
      super(symbol, width);
    }

    /**
     * Treats the value as three digits, as for milliseconds. Width 1 prints value/100, and width 2
     * prints value/10 padded to two digits, so 456 gives 4 and 45, and 7 gives 0 and 00. Width 3
     * or more pads to three digits, so 7 gives 007.
     */
    @Override
    public StringBuffer formatValue(int value, StringBuffer buffer) {
      if (1 == this.width) {
        buffer.append(value / 100);
      } else if (2 == this.width) {
        int v = value / 10;
        if (v < 10) {
          buffer.append('0');
          buffer.append(v);
        } else {
          buffer.append(v);
        }
      } else {
        if (value < 100) {
          buffer.append('0');
        }
        if (value < 10) {
          buffer.append('0');
        }
        buffer.append(value);
      }
      return buffer;
    }
  }
}
