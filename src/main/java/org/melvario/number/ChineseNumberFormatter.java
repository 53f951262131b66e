/*
 * Turns an int into Chinese numeral text, either symbol by symbol or positionally with unit
 * characters, using one of two symbol sets chosen by the constructor flag. The positional path
 * splits the decimal string into four-digit groups counted from the right, at offsets 0, 4 and 8.
 * For each group it calls a helper that finds the group's digits by counting back from the
 * string's end past the offset and appends into one shared StringBuilder. Between groups it writes
 * the ten-thousand or hundred-million unit, and it inserts a single zero literal where zero digits
 * sit between non-zero ones.
 */
package org.melvario.number;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 中文数字格式化
 *
 */
public class ChineseNumberFormatter implements NumberFormatter {

    /**
     * Maps every character Integer.toString can emit, meaning the ten digits and '-', to a symbol,
     * so formatDigits finds a symbol for each character of an int.
     */
    private final Map<Character, Character> digitSymbols = new HashMap<>();
    private final String ten;
    private final String hundred;
    private final String thousand;
    private final String tenThousand;
    private final String hundredMillion;
    private final String trillionUnit;
    private final String unitJing;
    private final String unitGai;
    private final String unitZi;
    private final String unitRang;
    private final String unitGou;
    private final String unitJian;
    private final String unitZheng;
    private final String unitZai;
    private final String unitJi;
    private final boolean traditional;

    public ChineseNumberFormatter(boolean traditional) {
        this.traditional = traditional;
        // The flag swaps the digit symbols and the ten, hundred, ten-thousand and hundred-million
        // units; the thousand unit uses the same literal in both sets.
        if (traditional) {
            digitSymbols.put('0', '\u96f6');
            digitSymbols.put('1', '\u58f9');
            digitSymbols.put('2', '\u8d30');
            digitSymbols.put('3', '\u53c1');
            digitSymbols.put('4', '\u8086');
            digitSymbols.put('5', '\u4f0d');
            digitSymbols.put('6', '\u9646');
            digitSymbols.put('7', '\u67d2');
            digitSymbols.put('8', '\u634c');
            digitSymbols.put('9', '\u7396');
            digitSymbols.put('-', '\u8d1f');
            this.ten = "\u62fe";
            this.hundred = "\u4f70";
            this.thousand = "\u5343";
            this.tenThousand = "\u842c";
            this.hundredMillion = "\u5104";
        } else {
            digitSymbols.put('0', '\u3007');
            digitSymbols.put('1', '\u4e00');
            digitSymbols.put('2', '\u4e8c');
            digitSymbols.put('3', '\u4e09');
            digitSymbols.put('4', '\u56db');
            digitSymbols.put('5', '\u4e94');
            digitSymbols.put('6', '\u516d');
            digitSymbols.put('7', '\u4e03');
            digitSymbols.put('8', '\u516b');
            digitSymbols.put('9', '\u4e5d');
            digitSymbols.put('-', '\u8d1f');
            this.ten = "\u5341";
            this.hundred = "\u767e";
            this.thousand = "\u5343";
            this.tenThousand = "\u4e07";
            this.hundredMillion = "\u4ebf";
        }
        this.trillionUnit = "\u5146";
        this.unitJing = "\u4eac";
        this.unitGai = "\u5793";
        this.unitZi = "\u79ed";
        this.unitRang = "\u7a70";
        this.unitGou = "\u6c9f";
        this.unitJian = "\u6da7";
        this.unitZheng = "\u6b63";
        this.unitZai = "\u8f7d";
        this.unitJi = "\u6781";
    }

    @Override
    public Locale locale() {
        return Locale.CHINESE;
    }

    @Override
    public CharSequence formatDigits(int number) {
        // Each character maps to one symbol with no units added, so -56 yields three symbols:
        // sign, five, six.
        String str = Integer.toString(number);
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0, len = str.length(); i < len; i++) {
            char digit = str.charAt(i);
            sb.append(digitSymbols.get(digit));
        }
        return sb;
    }

    @Override
    public CharSequence formatNumber(int number) {
        StringBuilder sb = new StringBuilder();
        // The sign goes first and the rest works on the magnitude's digits.
        if (number < 0) {
            sb.append("\u8d1f");
        }
        String str = Integer.toString(Math.abs(number));
        int len = str.length();
        if (len <= 1) {
            char digit = str.charAt(0);
            return sb.append(digitSymbols.get(digit));
        } else if (len <= 2) {
            // Two digits go through appendTens with omit10 set, so 10 to 19 drop the leading one:
            // 12 gives ten, two.
            return appendTens(str, 0, sb, true);
        } else if (len <= 3) {
            return appendHundreds(number, str, 0, sb);
        } else if (len <= 4) {
            return appendThousands(number, str, 0, sb);
        } else if (len <= 8) {
            if (len >= 8) {
                appendThousands(number, str, 4, sb);
            } else if (len >= 7) {
                appendHundreds(number, str, 4, sb);
            } else if (len >= 6) {
                appendTens(str, 4, sb, true);
            } else {
                sb.append(digitSymbols.get(str.charAt(len - 5)));
            }
            sb.append(tenThousand);
            // A zero lower group ends the text right after the unit, so 120000 stops at twelve
            // ten-thousand.
            if (number % 10000 == 0) {
                return sb;
            } else if (str.charAt(len - 4) == '0') {
                return appendBelowThousand(number, str, 0, sb.append("\u96f6"));
            } else {
                return appendThousands(number, str, 0, sb);
            }
        } else if (len <= 12) {
            if (len >= 12) {
                appendThousands(number, str, 8, sb);
            } else if (len >= 11) {
                appendHundreds(number, str, 8, sb);
            } else if (len >= 10) {
                appendTens(str, 8, sb, true);
            } else {
                sb.append(digitSymbols.get(str.charAt(len - 9)));
            }
            sb.append(hundredMillion);
            if (number % 100000000 == 0) {
                return sb;
            } else if (number / 10000 % 10000 == 0) {
                sb.append("\u96f6");
                return str.charAt(len - 4) == '0' ? appendBelowThousand(number, str, 0, sb)
                        : appendThousands(number, str, 0, sb);
            } else if (str.charAt(len - 8) == '0') {
                sb.append("\u96f6");
                appendBelowThousand(number, str, 4, sb);
            } else {
                appendThousands(number, str, 4, sb);
            }
            sb.append(tenThousand);
            if (number % 10000 == 0) {
                return sb;
            } else if (str.charAt(len - 4) == '0') {
                return appendBelowThousand(number, str, 0, sb.append("\u96f6"));
            } else {
                return appendThousands(number, str, 0, sb);
            }
        } else {
            return formatDigits(number);
        }
    }

    /**
     * The group's ones digit is the last character before the offset, and its tens digit is the
     * one before that. omit10 drops the tens symbol when it is at most '1'. Callers writing after
     * a zero literal pass false, so 1010 keeps the one: one thousand, zero, one ten.
     */
    private CharSequence appendTens(String str, int offset, StringBuilder sb, boolean omit10) {
        char digit10 = str.charAt(str.length() - offset - 1);
        char digit100 = str.charAt(str.length() - offset - 2);
        if (omit10 && digit100 <= '1') {
            // skip the leading 一 before 十
        } else {
            sb.append(digitSymbols.get(digit100));
        }
        sb.append(ten);
        if (digit10 > '0') {
            sb.append(digitSymbols.get(digit10));
        }
        return sb;
    }

    private CharSequence appendHundreds(int number, String str, int offset, StringBuilder sb) {
        char digit10 = str.charAt(str.length() - offset - 1);
        char digit100 = str.charAt(str.length() - offset - 2);
        char digit1000 = str.charAt(str.length() - offset - 3);
        sb.append(digitSymbols.get(digit1000));
        sb.append(hundred);
        // Dividing by Math.pow gives a double, so digits of lower groups survive as a fraction and
        // keep this test true; the digit checks below then append nothing for them. For 205 the
        // tens digit is zero and the ones digit is not, giving two hundred, zero, five.
        if (Math.abs(number) / Math.pow(10, (double) offset) % 100 > 0) {
            if (digit100 > '0') {
                sb.append(digitSymbols.get(digit100));
                sb.append(ten);
            } else if (digit10 > '0') {
                sb.append("\u96f6");
            }
            if (digit10 > '0') {
                sb.append(digitSymbols.get(digit10));
            }
        }
        return sb;
    }

    private CharSequence appendThousands(int number, String str, int offset, StringBuilder sb) {
        char digit10 = str.charAt(str.length() - offset - 1);
        char digit100 = str.charAt(str.length() - offset - 2);
        char digit1000 = str.charAt(str.length() - offset - 3);
        char digit10000 = str.charAt(str.length() - offset - 4);
        sb.append(digitSymbols.get(digit10000));
        sb.append(thousand);
        // For 1005 the hundreds digit is zero but the ones digit is not, so a zero literal and
        // five follow the thousand. When the hundreds digit is non-zero, appendHundreds writes the
        // rest starting from that digit.
        if (Math.abs(number) / Math.pow(10, (double) offset) % 1000 > 0) {
            if (digit1000 > '0') {
                return appendHundreds(number, str, offset, sb);
            } else if (digit100 > '0' || digit10 > '0') {
                sb.append("\u96f6");
                if (digit100 > '0') {
                    appendTens(str, offset, sb, false);
                } else {
                    sb.append(digitSymbols.get(digit10));
                }
            }
        }
        return sb;
    }

    /**
     * Writes a group whose thousands digit is zero, starting from its highest non-zero digit.
     */
    private CharSequence appendBelowThousand(int number, String str, int offset, StringBuilder sb) {
        int len = str.length();
        // Each caller checks first that the group is non-zero, so when the hundreds and tens
        // digits are both zero, the ones digit left is non-zero.
        if (str.charAt(len - offset - 3) != '0') {
            return appendHundreds(number, str, offset, sb);
        } else if (str.charAt(len - offset - 2) != '0') {
            return appendTens(str, offset, sb, false);
        }
        return sb.append(digitSymbols.get(str.charAt(len - offset - 1)));
    }
}
