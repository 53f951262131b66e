/*
 * Static helpers for the values of dynamic objects. formatValue picks a default value and turns a
 * time default of "0" into a current date or time string. copyValue moves one addon's data between
 * objects. getDisplayValue and getDisplayName choose the text that labels an entry: a Name addon,
 * then a positive Time addon value, then a suitable attribute, then the object id. getTitle wraps
 * that text with the class name, and TypeLimit parses comma-separated limit lists into type and
 * parameter pairs.
 */
package org.melvario.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.R;
import org.melvario.location.Position3D;
import org.melvario.location.PositionAddon;
import org.melvario.addon.BaseAddon;
import org.melvario.addon.NameAddon;
import org.melvario.addon.TimeAddon;
import org.melvario.addon.ValueAddon;
import org.melvario.util.MimeType;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.IsoTimeFormats;
import org.melvario.g.time.TimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AttributeHelper {

    public static String formatValue(@NonNull AttributeMeta meta, @Nullable AttributeSpec A) {
        // A spec, when given, overrides the meta's default.
        String value = A != null ? A.getDefaultValue() : meta.getDefaultValue();
        // Only a TIME attribute whose meta default is the literal "0" is rewritten; the check
        // reads the meta's default even when a spec supplied the value, and logic types other than
        // the four below keep the value unchanged.
        if (ValueType.TIME.equals(meta.getValueType()) && "0".equals(meta.getDefaultValue())) {
            if (MimeType.TimeMimeType.DATE.equals(meta.getLogicType())) {
                // Formats TimeUtil.timeOfDay(0) rather than the current time, and passes false as
                // the last flag where the other branches pass true.
                value = IsoTimeFormats.formatUtcByFlags(TimeUtil.timeOfDay(0), true, false);
            } else if (MimeType.TimeMimeType.DATETIME.equals(meta.getLogicType())) {
                value = IsoTimeFormats.formatUtcByFlags(TimeUtil.now(), true, true);
            } else if (MimeType.TimeMimeType.DATE_HOUR.equals(meta.getLogicType())) {
                value = IsoTimeFormats.formatUtcByFlags(
                        TimeUtil.truncate(TimeUtil.now(), 11), true, true
                );
            } else if (MimeType.TimeMimeType.DATE_HOUR_MINUTE.equals(meta.getLogicType())) {
                value = IsoTimeFormats.formatUtcByFlags(
                        TimeUtil.truncate(TimeUtil.now(), 12), true, true
                );
            }
        }
        return value;
    }

    public static boolean copyValue(@Nullable DynamicObject src, DynamicObject dst, @NonNull BaseAddon orig) {
        if (src == null) return false;
        // The source addon is found by orig's code on the source object's class; it reads from src
        // and orig writes into dst, so both casts below expect the two addons to be of the same
        // kind, or a ClassCastException follows.
        BaseAddon addon = src.getObject().getEntity().findAddon(orig.getCode());
        if (addon != null) {
            if (ValueAddon.class.isInstance(orig)) {
                if (NameAddon.class.isInstance(orig)) {
                    Map<String, String> values = ((NameAddon) addon).readValues(src);
                    ((NameAddon) orig).writeValue(dst, values);

                } else if (TimeAddon.class.isInstance(orig)) {
                    Long time = ((TimeAddon) addon).readTime(src);
                    ((TimeAddon) orig).writeValue(dst, time);

                } else if (PositionAddon.class.isInstance(orig)) {
                    Position3D position = ((PositionAddon) addon).parse(src);
                    ((PositionAddon) orig).writeValue(dst, position);

                } else {
                    // A value addon that is not a Name, Time or Position addon is not copied.
                    return false;
                }

            } else {
                // A non-value addon gets a new object built in dst from the source addon's
                // attributes.
                orig.newObject(dst, addon.getAttributes(src));
            }
        } else {
            // Returns false when src is null, when its class lacks an addon with orig's code, or
            // when the value addon kind is unhandled; true otherwise.
            return false;
        }
        return true;
    }


    @NonNull
    public static String stringOf(@Nullable EnumItem enumItem) {
        if (enumItem == null) return "";
        return enumItem.getNameDesc().toString();
    }


    /**
     * get a string for marking entry appearance like spinner, list, info-panel etc.<br />
     * order by: display name, then the first text, int or positive time attribute.<br />
     * if cannot find any, return the object id.<br />
     *
     * @param entry the entry
     * @return display text, empty for a null entry
     */
    @NonNull
    public static String getDisplayValue(@Nullable DynamicObject entry) {
        if (entry == null) return "";

        // if exists Name addon or datetime
        String value = getDisplayName(entry, "");
        if (!ObjectUtils.isEmpty(value)) return value;

        // else use the first usable attribute value
        for (AttributeDefinition attr : entry.getObject().getEntity().getAttributes()) {
            // The binding gives the attribute meta the class actually uses for this definition,
            // and that meta decides the type checks below.
            AttributeMeta A = entry.getObject().getEntity().findBinding(attr).getAttribute();
            String attrValue = entry.getAttribute(A);
            if (ObjectUtils.isEmpty(attrValue)) continue;

            ValueType valueType = A.getValueType();

            // ignore types
            if (ValueType.ARRAY == valueType || ValueType.DICT == valueType
                    || ValueType.REFERENCE == valueType || ValueType.ENUM == valueType)
                continue;

            // use value
            if (ValueType.TEXT == valueType || ValueType.INT == valueType) {
                value = attrValue;
                break;
            }

            // format time
            if (ValueType.TIME == valueType) {
                long timeVal;
                try {
                    // A non-numeric value yields 0 or throws, and either way, like a zero or
                    // negative time, the attribute is skipped.
                    timeVal = ObjectUtils.toLong(attrValue, 0);
                    if (timeVal <= 0) continue;
                } catch (Exception ingore) {
                    continue;
                }
                value = IsoTimeFormats.formatByType(timeVal, A.getLogicType());
                break;
            }
        }
        // Last resort, e.g. an object with id 42 shows as "42".
        if (ObjectUtils.isEmpty(value)) value = "" + entry.getObject().getId();
        return value;
    }


    @NonNull
    public static String getDisplayName(@NonNull DynamicObject entry, @NonNull String defaultValue) {
        // if exists Name addon or datetime
        YoClass clazz = entry.getObject().getEntity();

        // With a Name addon, its full-name value is returned at once, even when empty, and the
        // later steps are not tried; getDisplayValue then falls back because of its emptiness
        // check.
        NameAddon naddon = (NameAddon) clazz.findAddon("Name");
        if (naddon != null)
            return naddon.readValues(entry).get(naddon.getFullNameAttr().getCode());

        TimeAddon taddon = (TimeAddon) clazz.findAddon("Time");
        if (taddon != null) {
            Long timeVal = taddon.readTime(entry);
            if (timeVal > 0) {
                // The class's configured meta for the datetime attribute is preferred, so its
                // logic type drives the formatting; the addon's own attribute is used when no such
                // meta exists.
                AttributeMeta A = taddon.findConfigAttr(taddon.getDatetimeAttr().getCode());
                if (A == null) A = taddon.getDatetimeAttr();
                return IsoTimeFormats.formatByType(timeVal, A.getLogicType());
            }
        }

        // else get candidate-title
        for (AttributeDefinition attr : clazz.getAttributes()) {
            AttributeMeta A = clazz.findBinding(attr).getAttribute();
            String value = entry.getAttribute(A);
            if (ObjectUtils.isEmpty(value)) continue;

            // not candidate title
            if (!A.isUnique()) continue;

            ValueType valueType = A.getValueType();

            // ignore types
            if (ValueType.ARRAY == valueType || ValueType.DICT == valueType
                    || ValueType.REFERENCE == valueType || ValueType.ENUM == valueType)
                continue;

            // use value
            if (ValueType.TEXT == valueType || ValueType.INT == valueType)
                return value;

            // format time
            if (ValueType.TIME == valueType) {
                long timeVal;
                try {
                    timeVal = ObjectUtils.toLong(value, 0);
                    if (timeVal <= 0) continue;
                } catch (Exception ingore) {
                    continue;
                }
                value = IsoTimeFormats.formatByType(timeVal, A.getLogicType());
                // A time that formats to an empty string yields defaultValue and ends the scan.
                return ObjectUtils.isEmpty(value) ? defaultValue : value;
            }
        }
        return defaultValue;
    }

    public static @NonNull String getTitle(@NonNull Context ctx, DynamicObject entry) {
        String display = AttributeHelper.getDisplayValue(entry);
        // Fills the common_entry_pattern resource with the class's resolved name and the entry's
        // display value.
        return ctx.getString(R.string.common_entry_pattern,
                DrawableFactory.resolve(entry.getObject().getEntity().getNameDesc()), display);
    }

    /**
     * One limit entry: a word type plus an optional parameter that was written in double quotes.
     */
    public static class TypeLimit implements Serializable {
        /**
         * The whole string must be one or more entries separated by a comma and optional
         * whitespace, e.g. TEXT, REF:"person".
         */
        public static final String PATTERN = "^(\\w+(:\"[^\"]+\")?,\\s*)*(\\w+(:\"[^\"]+\")?)$";
        public static final String ENTRY_PATTERN = "\\w+(:\"[^\"]+\")?";

        @NonNull
        public final String type;
        @Nullable
        public final String params;

        public TypeLimit(@NonNull String type, @Nullable String params) {
            this.type = type;
            this.params = params;
        }

        @NonNull
        public static List<TypeLimit> parse(String limit) {
            List<TypeLimit> list = new ArrayList<>();
            // A null or empty limit gives an empty list; a non-matching string throws
            // IllegalArgumentException naming it.
            if (ObjectUtils.isEmpty(limit)) return list;
            if (!Pattern.matches(PATTERN, limit))
                throw new IllegalArgumentException("illegal type limit: " + limit);
            Matcher M = Pattern.compile(ENTRY_PATTERN).matcher(limit);
            while (M.find()) {
                // For REF:"person" the split gives REF and "person" in quotes, and the substring
                // strips the quotes to yield params person; a bare TEXT gives params null.
                String[] entry = M.group().split(":");
                if (entry.length <= 0) continue;
                String type = entry[0];
                String params = (entry.length > 1 && entry[1].length() > 2) ? entry[1].substring(1, entry[1].length() - 1) : null;
                list.add(new TypeLimit(type, params));
            }
            return list;
        }

    }
}
