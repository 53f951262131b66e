package org.melvario.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.R;
import org.melvario.db.ColumnType;
import org.melvario.util.LogUtil;
import org.melvario.g.time.IsoTimeFormats;

import static org.melvario.util.ObjectUtils.isEmpty;
import static org.melvario.util.ObjectUtils.toBoolean;
import static org.melvario.util.ObjectUtils.toStringSafe;

/**
 * Value type of attribute values.
 */
public class ValueType
        extends ObjectType {

    /**
     * Type name.
     */
    public static final String TYPE_NAME = "ValueType";

    /**
     * Unknown value type.
     */
    public static final ValueType UNKNOWN = new ValueType("UNKNOWN", R.string.YoObject_ValueType_unknown);

    /**
     * Array value type.
     */
    public static final ValueType ARRAY = new ValueType("ARRAY", R.string.YoObject_ValueType_array);

    /**
     * Dict value type.
     */
    public static final ValueType DICT = new ValueType("DICT", R.string.YoObject_ValueType_dict);

    /**
     * Enumerable value type.
     */
    public static final ValueType ENUM = new ValueType("ENUM", R.string.YoObject_ValueType_enum);

    /**
     * Reference value type.
     */
    public static final ValueType REFERENCE = new ValueType("REF", R.string.YoObject_ValueType_reference);

    /**
     * Boolean value type.
     */
    public static final ValueType BOOL = new ValueType("BOOL", R.string.YoObject_ValueType_bool);

    /**
     * Integer value type.
     */
    public static final ValueType INT = new ValueType("INT", R.string.YoObject_ValueType_int);

    /**
     * Real number value type.
     */
    public static final ValueType REAL = new ValueType("REAL", R.string.YoObject_ValueType_real);

    /**
     * Text value type.
     */
    public static final ValueType TEXT = new ValueType("TEXT", R.string.YoObject_ValueType_text);

    /**
     * Time value type.
     */
    public static final ValueType TIME = new ValueType("TIME", R.string.YoObject_ValueType_datetime);

    /**
     * Constructor.
     *
     * @param code    type code.
     * @param nameRes default name resource.
     */
    private ValueType(@NonNull final String code, final int nameRes) {
        // Registers the type under TYPE_NAME; the ObjectType constructor throws on a duplicate
        // code or name.
        super(TYPE_NAME, code, nameRes);
    }

    /**
     * Lookup value type by code.
     *
     * @param code value type code.
     * @return value type.
     */
    @Nullable
    public static ValueType fromString(final String code) {
        if (isEmpty(code)) {
            return null;
        }

        // Container codes carry an element type after a colon, e.g. "ARRAY:INT", so they match by
        // prefix. Any code starting with "ARRAY" or "DICT" is taken as that container.
        if (code.startsWith(ARRAY.getCode())) {
            return ValueType.ARRAY;
        }
        if (code.startsWith(DICT.getCode())) {
            return ValueType.DICT;
        }

        // Any other code must match a registered ValueType; otherwise the result is null.
        return find(TYPE_NAME, code);
    }

    /**
     * Lookup value type by code.
     *
     * @param code        value type code.
     * @param defaultType default value type.
     * @return value type, or default value type if not found.
     */
    @NonNull
    public static ValueType fromStringOr(final String code, @NonNull final ValueType defaultType) {
        // Same prefix rule as fromString, but it never returns null.
        if (isEmpty(code)) {
            return defaultType;
        }

        if (code.startsWith(ARRAY.getCode())) {
            return ValueType.ARRAY;
        }
        if (code.startsWith(DICT.getCode())) {
            return ValueType.DICT;
        }

        final ValueType findType = find(TYPE_NAME, code);
        return null == findType ? defaultType : findType;
    }

    /**
     * Get container's element type.
     *
     * @param code container type code.
     * @return element type.
     */
    @Nullable
    public static ValueType parseContainerType(final String code) {
        // Empty or unknown codes map to UNKNOWN here, so code is known to be non-empty once past
        // the container check.
        final ValueType t = fromStringOr(code, ValueType.UNKNOWN);
        if (ValueType.ARRAY != t && ValueType.DICT != t) {
            return null;
        }

        // Only the part after the first colon is used. "ARRAY:INT" gives INT, "DICT:TEXT:x" gives
        // TEXT, and a bare "ARRAY" gives null.
        final String[] parts = code.split(":");
        if (parts.length < 2) {
            return null;
        }

        return fromString(parts[1]);
    }

    /**
     * Convert value type to column type.
     *
     * @param vt attribute type.
     * @return column type.
     */
    public static ColumnType toKind(@NonNull final ValueType vt) {
        // Only BOOL, INT and REAL get their own column type; the rest are stored as strings.
        // UNKNOWN throws.
        if (ValueType.REFERENCE == vt) {
            return ColumnType.STRING;
        }
        if (ValueType.ENUM == vt) {
            return ColumnType.STRING;
        }
        if (ValueType.ARRAY == vt) {
            return ColumnType.STRING;
        }
        if (ValueType.DICT == vt) {
            return ColumnType.STRING;
        }
        if (ValueType.BOOL == vt) {
            return ColumnType.BOOLEAN;
        }
        if (ValueType.INT == vt) {
            return ColumnType.INT;
        }
        if (ValueType.REAL == vt) {
            return ColumnType.REAL;
        }
        if (ValueType.TEXT == vt) {
            return ColumnType.STRING;
        }
        if (ValueType.TIME == vt) {
            return ColumnType.STRING;
        }

        throw new IllegalArgumentException("Unsupported dynamic value type: " + vt.getCode());
    }

    /**
     * format value to string representation.
     *
     * @param vt  value type.
     * @param val the raw value.
     * @return the formatted the string.
     */
    public static String formatValue(final ValueType vt, final Object val) {
        // parse by value type.
        if (ValueType.REFERENCE == vt) {
            return toStringSafe(val);
        }
        if (ValueType.ENUM == vt) {
            return toStringSafe(val);
        }
        if (ValueType.ARRAY == vt) {
            return toStringSafe(val);
        }
        if (ValueType.DICT == vt) {
            return toStringSafe(val);
        }
        if (ValueType.BOOL == vt) {
            // BOOL is stored as "1" or "0". true is passed as the fallback to toBoolean.
            return toBoolean(val, true) ? "1" : "0";
        }
        if (ValueType.INT == vt) {
            return toStringSafe(val);
        }
        if (ValueType.REAL == vt) {
            return toStringSafe(val);
        }
        if (ValueType.TEXT == vt) {
            return toStringSafe(val);
        }
        if (ValueType.TIME == vt) {
            // 0L is passed as the fallback timestamp. The result is always a UTC ISO string.
            final long timestamp = IsoTimeFormats.parseOr(val, 0L);
            return IsoTimeFormats.formatUtcByFlags(timestamp, true, true);
        }

        // Reached for UNKNOWN or a null type. The error is logged rather than thrown, and an empty
        // string is returned.
        final String error = "Unsupported dynamic value type: " + vt;
        LogUtil.error("YoValueType", error, new IllegalArgumentException(error));

        return "";
    }
}
