/*
 * Declares locale-tagged conversion of an int to text, either positional or digit by digit. It
 * provides two plain implementations that return String.valueOf for both methods.
 */
package org.melvario.number;

import java.util.Locale;

/**
 * 数字格式化开放式定义
 *
 */
public interface NumberFormatter {

    /**
     * {@link Locale} 地域
     * @return Locale
     */
    Locale locale();

    /**
     * 对一个数字格式化为文本
     * @param number 要格式化的数字
     * @return 格式化的文本
     */
    CharSequence formatNumber(int number);

    /**
     * 对数字按位转换为文本
     * <pre>
     *     -56700 -> -56700
     * </pre>
     * @param number 要格式化的数字
     * @return 格式化的文本
     */
    CharSequence formatDigits(int number);

    /**
     * As an interface field this is implicitly public, static and final, so one shared instance
     * serves every caller.
     */
    final NumberFormatter US = new NumberFormatter() {
        @Override
        public Locale locale() {
            return Locale.US;
        }

        @Override
        public CharSequence formatNumber(int number) {
            // No grouping separators are added: 1234567 gives "1234567".
            return String.valueOf(number);
        }

        @Override
        public CharSequence formatDigits(int number) {
            return String.valueOf(number);
        }
    };

    /**
     * Nested in an interface, this class is implicitly public and static. It differs from US only
     * in reporting Locale.ENGLISH.
     */
    class EnglishFormatter implements NumberFormatter {
        @Override
        public Locale locale() {
            return Locale.ENGLISH;
        }

        @Override
        public CharSequence formatNumber(int number) {
            return String.valueOf(number);
        }

        @Override
        public CharSequence formatDigits(int number) {
            return String.valueOf(number);
        }
    }
}
