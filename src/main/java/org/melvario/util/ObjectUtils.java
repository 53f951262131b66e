/*
 * Provides static helpers for null checks, emptiness tests, loose and null-tolerant equality,
 * URL-safe Base64, and lenient conversion of any value to long, double or boolean. The nested
 * Joiner builds slash-separated paths and strings joined by a separator. The conversion methods
 * return the caller's default for null, empty or unparsable input, and Joiner reuses isEmpty,
 * isEmptyValue and toStringSafe from the outer class.
 */
package org.melvario.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.util.Collection;

import org.melvario.model.Message2;
import org.melvario.model.MutableObject;

/**
 * Utilities for Java objects
 */
@SuppressWarnings({"ConstantConditions", "UnusedDeclaration"})
public class ObjectUtils {

    @NonNull
    public static <T> T requireNonNull(final T obj, final String msg) {
        if (obj == null) {
            throw new NullPointerException(msg);
        }
        return obj;
    }

    public static boolean isEmpty(@Nullable final CharSequence obj) {
        return obj == null || obj.length() == 0;
    }

    public static boolean isNullOrSentinel(@Nullable final Message2 msg) {
        // Compares by identity with Message2.NULL, so only that exact instance counts as the
        // sentinel.
        return msg == null || Message2.NULL == msg;
    }

    public static boolean isEmptyValue(@Nullable final Object obj) {
        // A value counts as empty only when it is null or a CharSequence of length 0; an empty
        // collection or array is not empty here.
        return obj == null || (CharSequence.class.isInstance(obj) && ((CharSequence) obj).length() == 0);
    }

    @NonNull
    public static <T> T requireNonNull(final T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    /** 松散匹配, 可以忽略标点符号, 大小写 */
    public static boolean equalsLoosely(@Nullable final Object a, @Nullable final Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }

        // The loose comparison runs only when a is text, and b is then turned into a String with
        // String.valueOf whatever its type. When only b is text, the plain equals of a decides.
        if (CharSequence.class.isInstance(a)) {
            // Removes every character outside ASCII letters, digits and the range U+0080 to
            // U+FFFF, then lowercases. So "Hello, World!" and "helloworld" compare equal, and
            // non-ASCII characters such as CJK text are kept.
            final String as = String.valueOf(a).replaceAll("[^a-zA-Z0-9\\u0080-\\uffff]", "").toLowerCase();
            final String bs = String.valueOf(b).replaceAll("[^a-zA-Z0-9\\u0080-\\uffff]", "").toLowerCase();
            return as.equals(bs);
        }

        return a.equals(b);
    }

    /** whether or not equals safe */
    @Deprecated
    public static boolean equalsSafe(@Nullable final Object a, @Nullable final Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    /** whether or not equals safe */
    @Deprecated
    public static boolean equalsStrings(@Nullable final String a, @Nullable final String b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    // An empty argument list gives true; otherwise any null or empty string makes the result
    // false.
    public static boolean allNotEmpty(@NonNull final String... arr) {
        for (final String s : arr) {
            if (isEmpty(s)) {
                return false;
            }
        }
        return true;
    }

    /** 以 URL_SAFE | NO_WRAP | NO_PADDING 模式解码 */
    public static byte[] base64Decode(@NonNull final String text) {
        // URL_SAFE uses - and _ in place of + and /, and base64Encode uses the same flags, so its
        // output decodes here.
        return Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** 以 URL_SAFE | NO_WRAP | NO_PADDING 模式编码 */
    public static String base64Encode(@NonNull final byte[] bytes) {
        // Without padding or line breaks, three bytes encode to four characters and one byte
        // encodes to two.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** 这个实际不够安全, 存在部分向上转型, 使用时需要注意 */
    public static <T> T cast(@NonNull final Class<? extends T> type, final Object value) {
        // The type argument only guides inference and is never checked, so a value of the wrong
        // type fails later with ClassCastException at the place where the result is used.
        return (T) value;
    }

    @NonNull
    public static String toStringSafe(@Nullable final Object value) {
        // Null becomes the empty string rather than the text "null".
        return value == null ? "" : String.valueOf(value);
    }

    // Wrapper numbers are converted directly, and Float and Double are truncated toward zero (3.9
    // gives 3, -2.5 gives -2). Text and all other values go through String.valueOf, then
    // Long.parseLong, then Double.valueOf: "42" gives 42, "4.7" gives 4, "1e3" gives 1000 and
    // "abc" gives defValue.
    public static long toLong(@Nullable final Object value, final long defValue) {
        if (value == null) {
            return defValue;
        }

        // 基本类型
        if (int.class.isInstance(value)) {
            return (Integer) value;
        } else if (long.class.isInstance(value)) {
            return (Long) value;
        } else if (float.class.isInstance(value)) {
            return (int) (float) (Float) value;
        } else if (double.class.isInstance(value)) {
            return (int) (double) (Double) value;
        }

        // 包装类型
        if (Integer.class.isInstance(value)) {
            return ((Integer) value).longValue();
        } else if (Long.class.isInstance(value)) {
            return (Long) value;
        } else if (Float.class.isInstance(value)) {
            return ((Float) value).longValue();
        } else if (Double.class.isInstance(value)) {
            return ((Double) value).longValue();
        }

        // 文本类型
        if (CharSequence.class.isInstance(value)) {
            if (isEmptyValue(value)) {
                return defValue;
            }
            final String s = String.valueOf(value);
            try {
                // Long.parseLong accepts only an optional sign and digits. Decimals, exponents and
                // surrounding spaces therefore fall through to the Double attempt, which trims
                // whitespace, so " 7 " gives 7.
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                // nothing to do
            }

            try {
                return Double.valueOf(s).longValue();
            } catch (NumberFormatException e) {
                return defValue;
            }
        }

        // 其它类型
        final String s = String.valueOf(value);
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            // nothing to do
        }

        try {
            return Double.valueOf(s).longValue();
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    // Works like toLong but without truncation: wrapper numbers widen to double, and text or other
    // values are parsed with Double.parseDouble, with defValue for null, empty or unparsable
    // input. A Long above 2^53 can lose its lowest digits in the conversion.
    public static double toDouble(@Nullable final Object value, final double defValue) {
        if (value == null) {
            return defValue;
        }

        // 基本类型
        if (int.class.isInstance(value)) {
            return (Integer) value;
        } else if (long.class.isInstance(value)) {
            return (Long) value;
        } else if (float.class.isInstance(value)) {
            return (Float) value;
        } else if (double.class.isInstance(value)) {
            return (Double) value;
        }

        // 包装类型
        if (Integer.class.isInstance(value)) {
            return ((Integer) value).doubleValue();
        } else if (Long.class.isInstance(value)) {
            return (Long) value;
        } else if (Float.class.isInstance(value)) {
            return ((Float) value).doubleValue();
        } else if (Double.class.isInstance(value)) {
            return (Double) value;
        }

        // 文本类型
        if (CharSequence.class.isInstance(value)) {
            if (isEmptyValue(value)) {
                return defValue;
            }
            try {
                return Double.parseDouble(String.valueOf(value));
            } catch (NumberFormatException e) {
                return defValue;
            }
        }

        // 其它类型
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    // Numbers are true when nonzero, but Float and Double are first truncated with longValue, so
    // 0.5 is false and 1.5 is true.
    public static boolean toBoolean(@Nullable final Object value, final boolean defValue) {
        if (value == null) {
            return defValue;
        }

        // 基本类型
        if (int.class.isInstance(value)) {
            return (Integer) value != 0;
        } else if (long.class.isInstance(value)) {
            return (Long) value != 0;
        } else if (float.class.isInstance(value)) {
            return (int) (float) (Float) value != 0;
        } else if (double.class.isInstance(value)) {
            return (int) (double) (Double) value != 0;
        } else if (boolean.class.isInstance(value)) {
            return (boolean) value;
        }

        // 包装类型
        if (Integer.class.isInstance(value)) {
            return ((Integer) value).longValue() != 0;
        } else if (Long.class.isInstance(value)) {
            return (Long) value != 0;
        } else if (Float.class.isInstance(value)) {
            return ((Float) value).longValue() != 0;
        } else if (Double.class.isInstance(value)) {
            return ((Double) value).longValue() != 0;
        } else if (Boolean.class.isInstance(value)) {
            return (Boolean) value;
        }

        // 文本类型, 其它类型
        final String s = String.valueOf(value);
        // Text is tried as a long, then as a truncated double, then as a boolean: "2" is true,
        // "0.3" is false, and "TRUE" is true because Boolean.parseBoolean ignores case.
        // Boolean.parseBoolean does not throw, so any other text gives false rather than defValue.
        try {
            return Long.parseLong(s) != 0;
        } catch (NumberFormatException e) {
            // nothing to do
        }

        try {
            return 0 != Double.valueOf(s).longValue();
        } catch (NumberFormatException e) {
            // nothing to do
        }

        try {
            return Boolean.parseBoolean(s);
        } catch (Exception ex) {
            return defValue;
        }
    }

    public static class Joiner {

        /**
         * 构建文件路径
         */
        @NonNull
        public static String buildPath(@NonNull/* 第一个参数一定是主文件(目录) */ final String first, @Nullable final Object... more) {
            // first is appended unchanged. Each further part must be non-null and non-empty, is
            // encoded with URLEncoder, and gets a / in front. For example "/data", "a b", 5 gives
            // "/data/a+b/5", and a / inside a part becomes %2F.
            final StringBuilder s = new StringBuilder();
            s.append(first);

            if (CollectionUtils.isEmpty(more)) {
                return s.toString();
            }

            for (int i = 0; i < more.length; i++) {
                final Object part = more[i];
                if (ObjectUtils.isEmptyValue(part)) {
                    // The index in the message is the position within more, counting from 0.
                    throw new NullPointerException("file path not allow null or empty @ " + i);
                }
                s.append("/").append(URLEncoder.encode(part.toString()));
            }

            return s.toString();
        }

        @NonNull
        public static String buildLongPath(@Nullable final long[] items) {
            final StringBuilder s = new StringBuilder();
            // For {3, 14} the result is "/3/14": each value gets a leading slash and there is no
            // trailing one.
            if (items == null || items.length <= 0) {
                return s.toString();
            }

            for (final long item : items) {
                s.append("/").append(item);
            }
            return s.toString();
        }

        public static long[] parseLongs(@Nullable final String t) {
            if (ObjectUtils.isEmpty(t)) {
                return new long[0];
            }

            // Parts are not trimmed, so "1, 2" throws NumberFormatException on " 2". String.split
            // drops trailing empty parts, so "1,2," gives [1, 2], but a leading or doubled comma
            // produces an empty part that throws.
            final String[] parts = t.split(",");
            final long[] result = new long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                result[i] = Long.parseLong(parts[i]);
            }
            return result;
        }

        public static String join(@NonNull final String sp, @NonNull final Iterable items) {
            final StringBuilder s = new StringBuilder();
            // Every item is kept and null is written as the empty string, so ["a", null, "b"]
            // joined by "," gives "a,,b"; the final separator is cut off afterwards.
            for (final Object item : items) {
                s.append(toStringSafe(item)).append(sp);
            }
            return s.length() > 0 ? s.substring(0, s.length() - sp.length()) : "";
        }

        /**
         * 连接字符串
         */
        public static String join(@NonNull final String sp, final String... items) {
            if (CollectionUtils.isEmpty(items)) {
                return "";
            }

            final StringBuilder s = new StringBuilder();
            for (final String item : items) {
                // Null and empty strings are skipped, so joining "a", "" and "b" with "," gives
                // "a,b", and an all-empty list gives "".
                if (isEmptyValue(item)) {
                    continue;
                }
                s.append(item).append(sp);
            }
            return s.length() > 0 ? s.substring(0, s.length() - sp.length()) : "";
        }

        /**
         * 连接字符串
         */
        public static String join(@NonNull final String sp, final long... items) {
            if (CollectionUtils.isEmpty(items)) {
                return "";
            }
            final StringBuilder s = new StringBuilder();
            for (final long item : items) {
                s.append(item).append(sp);
            }
            // Example: {1, 2} with "-" gives "1-2".
            return s.substring(0, s.length() - sp.length());
        }

        /**
         * 连接字符串, 将对象转换为有意义的字符串并跳过空值对象
         */
        @SuppressWarnings("unchecked")
        public static String joinFlattened(@NonNull final String sp, final Object... items) {
            if (CollectionUtils.isEmpty(items)) {
                return "";
            }

            final StringBuilder set = new StringBuilder();
            for (final Object item : items) {
                String text;
                if (item == null) {
                    continue;
                }
                // Collections and arrays are flattened recursively with the same separator and
                // skipping rules, so ",", 1, null, [2, 3], "" gives "1,2,3". Collection is tested
                // before Iterable, so the join branch handles only other Iterables, and it keeps
                // null items as empty text.
                if (Collection.class.isInstance(item)) {
                    text = joinFlattened(sp, ((Collection) item).toArray());
                } else if (item.getClass().isArray()) {
                    text = joinFlattened(sp, toObjectArray(item));
                } else if (Iterable.class.isInstance(item)) {
                    text = join(sp, (Iterable<?>) item);
                } else if (MutableObject.MutableObjectHolder.class.isInstance(item)) {
                    // A MutableObject holder contributes the id of the object it holds, not its
                    // own text.
                    text = String.valueOf(((MutableObject.MutableObjectHolder) item).getObject().getId());
                } else {
                    text = String.valueOf(item);
                }

                // Empty text is skipped, including a nested collection that flattened to nothing,
                // so no doubled separator appears.
                if (ObjectUtils.isEmpty(text)) {
                    continue;
                }
                set.append(text).append(sp);
            }
            return set.length() > 0 ? set.substring(0, set.length() - sp.length()) : "";
        }

        private static Object[] toObjectArray(final Object array) {
            // Reads the elements through reflection so that primitive arrays work too; for
            // example, int[] {2, 3} becomes boxed Integer 2 and 3.
            final Object[] result = new Object[Array.getLength(array)];
            for (int i = 0; i < result.length; i++) {
                result[i] = Array.get(array, i);
            }
            return result;
        }
    }
}
