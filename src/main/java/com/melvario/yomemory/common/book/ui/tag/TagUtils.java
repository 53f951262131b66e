/*
 * Static helpers for tag objects in a book: they start the edit, search and pick screens, and they
 * turn objects, addons and attribute values into display text. Each start method puts its
 * parameters into a URI on an ACTION_EDIT intent. buildItemText and buildAddonText pass each
 * attribute through appendAttribute, which resolves enum and reference values against the book and
 * a TagCache that it both reads and fills, and hands every other type to formatValue. isConsistent
 * fills an edited object's position, time and name from a source holder, and collectAttributes
 * orders attributes for display. The nested ListJson and MapJson parse attribute strings that hold
 * JSON arrays and objects; formatValue uses them to count elements.
 */
package com.melvario.yomemory.common.book.ui.tag;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileItem;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.ui.pick.PickModel;
import com.melvario.yomemory.common.ui.pick.PickMode;
import com.melvario.yomemory.common.util.EnumKey;
import com.melvario.yomemory.common.util.UrlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melvario.location.AddressInfo;
import org.melvario.location.Position3D;
import org.melvario.location.PositionAddon;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.AttributeHelper;
import org.melvario.model.AttributeMeta;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.EnumItem;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.ValueType;
import org.melvario.model.YoClass;
import org.melvario.addon.AddonDefine;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.addon.NameAddon;
import org.melvario.addon.TimeAddon;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.net.UrlBuilder;
import org.melvario.util.MimeType;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.IsoTimeFormats;
import org.melvario.g.time.TimeFormat;

/**
 * DynamicObject utilities.
 */
public class TagUtils extends AttributeHelper {

    /**
     * Create a new edit activity intent and start it.
     *
     * @param fragment current fragment.
     * @param bookId   book id.
     * @param owner    object URL.
     * @param oClass   YoObject class.
     * @param code     request code.
     */
    public static void startEditActivity(@NonNull Fragment fragment, long bookId,
                                         @Nullable String owner, @NonNull YoClass oClass, int code) {
        // The URI carries all parameters for the edit screen, with mode fixed to NEW, and names
        // the class to create by its code.
        Uri uri = new UrlBuilder("yomemory", "ui")
                .setPath("tag_attr_edit")
                .addParam("book", bookId)
                .addParam("owner", owner)
                .addParam("title",
                        fragment.getString(R.string.tag_add_PageTitle))
                .addParam("mode", PickMode.NEW.name())
                .addParam("type", oClass.getCode())
                .toUri();
        // With only a data URI this is an implicit intent, so Android picks the target activity
        // from the URI. The result returns to the fragment with the given request code.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(uri);
        fragment.startActivityForResult(intent, code);
    }

    /**
     * Create a new edit activity intent and start it.
     *
     * @param fragment  current fragment.
     * @param bookId    book id.
     * @param owner     owner object.
     * @param oldValue  object URL of old value.
     * @param selection selection mode.
     * @param code      request code.
     */
    public static void startSearchActivity(@NonNull Fragment fragment, long bookId,
                                           @NonNull MutableObjectHolder owner, @Nullable String oldValue,
                                           @NonNull PickModel.SelectionMode selection, int code) {
        // The owner holder becomes an object URL tied to this book so it can travel as a URI
        // parameter.
        String ownerValue = UrlUtil.buildObjectUrl(bookId, owner);

        // Uses the same path as startPickActivity, but with the add-page title, edit mode fixed to
        // NEW and no types parameter.
        Uri uri = new UrlBuilder("yomemory", "ui")
                .setPath("tag_pick_search")
                .addParam("book", bookId)
                .addParam("owner", ownerValue)
                .addParam("title",
                        fragment.getString(R.string.tag_add_PageTitle))
                .addParam("old_value", oldValue)
                .addParam("selection", selection.name())
                .addParam("edit_mode", PickMode.NEW.name())
                .toUri();
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(uri);
        fragment.startActivityForResult(intent, code);
    }

    /**
     * Create a new pick activity intent and start it.
     *
     * @param fragment  current fragment.
     * @param bookId    book id.
     * @param owner     owner object.
     * @param template  types to pick from, only added when not empty.
     * @param oldValue  object URL of old value.
     * @param selection selection mode.
     * @param mode      edit mode.
     * @param code      request code.
     */
    public static void startPickActivity(@NonNull Fragment fragment, long bookId,
                                         @Nullable MutableObjectHolder owner,
                                         @Nullable String template,
                                         @Nullable String oldValue,
                                         @NonNull PickModel.SelectionMode selection,
                                         @NonNull PickMode mode, int code) {
        // A null owner gives a null owner parameter instead of an object URL.
        String ownerValue = owner == null
                ? null
                : UrlUtil.buildObjectUrl(bookId, owner);

        UrlBuilder builder = new UrlBuilder("yomemory", "ui")
                .setPath("tag_pick_search")
                .addParam("book", bookId)
                .addParam("title",
                        fragment.getString(R.string.tag_pick_PageTitle))
                .addParam("old_value", oldValue)
                .addParam("selection", selection.name())
                .addParam("edit_mode", mode.name())
                .addParam("owner", ownerValue);
        // A null or empty template adds no types parameter, so the URI then carries no type
        // filter.
        if (!ObjectUtils.isEmpty(template)) {
            builder.addParam("types", template);
        }

        Uri uri = builder.toUri();

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(uri);
        fragment.startActivityForResult(intent, code);
    }

    /**
     * Picks the text by runtime type, in this order: dynamic objects give their display value,
     * enum items their string form, addons their name description, and addon objects the name
     * description of the addon their object resolves to. Anything else gives null.
     */
    @Nullable
    public static String toText(@NonNull Object obj) {
        if (DynamicObject.class.isInstance(obj)) {
            return AttributeHelper.getDisplayValue((DynamicObject) obj);
        }
        if (EnumItem.class.isInstance(obj)) {
            return stringOf((EnumItem) obj);
        }
        if (BaseAddon.class.isInstance(obj)) {
            return ((BaseAddon) obj).getNameDesc().toString();
        }
        if (AddonObject.class.isInstance(obj)) {
            BaseAddon addon = ((AddonObject) obj).getObject().getEntity();
            return addon.getNameDesc().toString();
        }
        return null;
    }

    /**
     * Copies position, time and name values from the tag into the edited object.
     */
    public static boolean isConsistent(MutableObjectHolder tag, DynamicObject edit) {
        // Becomes true once position, time or name has been written or copied; it is the result
        // when the class has no Name addon.
        boolean hasSourceReadValue = false;
        // Photo items feed position and time straight from their source. entity stays null when
        // the tag is not a DynamicObject.
        final PhotoBookItem photoBookItem =
                PhotoBookItem.class.isInstance(tag) ? (PhotoBookItem) tag : null;
        final DynamicObject entity =
                DynamicObject.class.isInstance(tag) ? (DynamicObject) tag : null;

        PositionAddon positionAddon = (PositionAddon)
                edit.getObject().getEntity()
                        .findAddon("Position");
        // Position: a photo item writes its source and counts as a success without further checks.
        // Otherwise the flag takes the result of the copy.
        if (positionAddon != null) {
            if (photoBookItem != null) {
                positionAddon.writeValue(edit, photoBookItem.getSource());
                hasSourceReadValue = true;
            } else if (!AttributeHelper.copyValue(entity, edit, positionAddon)) {
                hasSourceReadValue = false;
            } else {
                hasSourceReadValue = true;
            }
        }

        TimeAddon timeAddon = (TimeAddon)
                edit.getObject().getEntity()
                        .findAddon("Time");
        // Time: copyValue is evaluated before the ||, so the copy is always attempted even after a
        // position success, and a failed copy never clears an earlier success.
        if (timeAddon != null) {
            if (photoBookItem != null) {
                timeAddon.writeValue(edit, photoBookItem.getSource().getTime());
                hasSourceReadValue = true;
            } else if (AttributeHelper.copyValue(entity, edit, timeAddon)
                    || hasSourceReadValue) {
                hasSourceReadValue = true;
            }
        }

        NameAddon nameAddon = (NameAddon)
                edit.getObject().getEntity()
                        .findAddon("Name");
        // Name: a BookPage writes its title into both the full and the short name and returns
        // true. Otherwise the copy is still attempted first, and false is returned only when it
        // fails and neither position nor time gave a value.
        if (nameAddon != null) {
            if (BookPage.class.isInstance(tag)) {
                BookPage r = (BookPage) tag;
                nameAddon.writeAttribute(edit,
                        nameAddon.getFullNameAttr().getCode(), r.getTitle());
                nameAddon.writeAttribute(edit,
                        nameAddon.getShortNameAttr().getCode(), r.getTitle());
            } else if (!AttributeHelper.copyValue(entity, edit, nameAddon) && !hasSourceReadValue) {
                return false;
            }
        } else {
            // For example, a class with only a Time addon whose copy fails returns false here.
            return hasSourceReadValue;
        }
        // Reached after a BookPage write, a successful name copy, or an earlier position or time
        // success.
        return true;
    }

    /**
     * Checks run in this order, so a holder matching several types takes the first branch. Type
     * descriptors give their resolved name, dynamic objects their title, book pages their title,
     * files "ClassName:sourceFile", and anything else "ClassName:id"; for example, a class named
     * Photo with id 12 gives "Photo:12".
     */
    @NonNull
    public static String getDisplayName(@NonNull Context context, MutableObjectHolder source) {
        if (TypeDescriptor.class.isInstance(source)) {
            return DrawableFactory.resolve(((TypeDescriptor) source).getNameDesc());
        }

        if (DynamicObject.class.isInstance(source)) {
            return AttributeHelper.getTitle(context, (DynamicObject) source);
        }
        if (BookPage.class.isInstance(source)) {
            return ((BookPage) source).getTitle();
        }
        if (BookFileItem.class.isInstance(source)) {
            return DrawableFactory.resolve(source.getObject().getEntity().getNameDesc())
                    + ":" + ((BookFileItem) source).getSourceFile();
        }
        return DrawableFactory.resolve(source.getObject().getEntity().getNameDesc())
                + ":" + source.getObject().getId();
    }

    /**
     * Text shown for a tag that has no icon: its display name, or the name of its class when the
     * display name is empty.
     */
    @NonNull
    public static String buildLabel(@NonNull DynamicObject tag, @Nullable String displayName) {
        if (!ObjectUtils.isEmpty(displayName)) {
            return displayName;
        }
        return DrawableFactory.resolve(tag.getObject().getEntity().getNameDesc());
    }

    /**
     * Adds one line per non-empty value in this order: full name, short name, time, position, then
     * each attribute of the object's class. Every helper ends its line with '\n'. tagCache is read
     * and filled while reference values are resolved.
     */
    public static String buildItemText(@NonNull BookAccessor book, @NonNull Context context,
                                       @NonNull DynamicObject obj, @NonNull TagCache tagCache) {
        StringBuilder sb = new StringBuilder();
        final YoClass entity = obj.getObject().getEntity();
        final NameAddon nameAddon = (NameAddon) entity.findAddon("Name");
        if (nameAddon != null) {
            AttributeDefinition full = nameAddon.getFullNameAttr();
            AttributeDefinition abbr = nameAddon.getShortNameAttr();

            // Name values come back as a map from code to value, so a missing code gives null and
            // appendAttribute skips that line.
            Map<String, String> nameValues = nameAddon.readValues(obj);
            appendAttribute(book, context, tagCache, sb, full, nameValues.get(full.getCode()));
            appendAttribute(book, context, tagCache, sb, abbr, nameValues.get(abbr.getCode()));
        }

        TimeAddon timeAddon = (TimeAddon) entity.findAddon("Time");
        if (timeAddon != null) {
            appendTime(sb, timeAddon, obj);
        }
        final PositionAddon LocationAddon = (PositionAddon) entity.findAddon("Position");
        if (LocationAddon != null) {
            appendPosition(sb, LocationAddon, obj);
        }

        // Class attributes are read straight from the object, and empty values produce no line.
        for (AttributeMeta attr : obj.getObject().getEntity().getAttributes()) {
            String value = obj.getAttribute(attr);
            appendAttribute(book, context, tagCache, sb, attr, value);
        }

        // Only the final '\n' is dropped, so two lines come back joined by one newline. An object
        // with nothing to show gives an empty string.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1); // remove the end \n
        }
        return sb.toString();
    }

    /**
     * Lists every attribute of the addon object's class with its value, using the same per-line
     * rules as buildItemText.
     */
    public static String buildAddonText(@NonNull BookAccessor book, @NonNull Context context,
                                        @NonNull AddonObject addonObject, @NonNull TagCache tagCache) {
        StringBuilder sb = new StringBuilder();
        for (AttributeMeta attr : addonObject.getObject().getEntity().getAttributes()) {
            appendAttribute(book, context, tagCache, sb, attr, addonObject.getValue(attr));
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1); // remove the end \n
        }
        return sb.toString();
    }

    /**
     * Writes "label: time". The label and the format type come from the addon's configured
     * attribute with the datetime attribute's code when one exists, else from the datetime
     * attribute itself.
     */
    private static void
    appendTime(@NonNull StringBuilder sb, @NonNull TimeAddon timeAddon, @NonNull DynamicObject obj) {
        Long time = timeAddon.readTime(obj);
        // Zero or a negative time counts as unset and adds nothing.
        if (time <= 0) {
            return;
        }
        AttributeMeta timeAttr = timeAddon.findConfigAttr(timeAddon.getDatetimeAttr().getCode());
        if (timeAttr == null) {
            timeAttr = timeAddon.getDatetimeAttr();
        }
        sb.append(timeAttr.getName());
        sb.append(":");
        sb.append(' ');
        sb.append(IsoTimeFormats.formatByType(time, timeAttr.getLogicType()));
        sb.append("\n");
    }

    /**
     * Adds one address line, preferring the position's address text and falling back to the string
     * form of the detailed address. Nothing is added when the position is null or both are empty.
     */
    private static void
    appendPosition(@NonNull StringBuilder sb, @NonNull PositionAddon locationAddon,
                   @NonNull DynamicObject obj) {
        Position3D position = locationAddon.parse(obj);
        if (Position3D.isNull(position)) {
            return;
        }

        String value = position.getAddress();
        if (ObjectUtils.isEmpty(value)) {
            AddressInfo ai = position.getAddressDetail();
            // AddressInfo.NULL is compared by identity as the marker for no detail, so its
            // toString never becomes the shown value.
            if (AddressInfo.NULL != ai) {
                value = ai.toString();
            }
            if (ObjectUtils.isEmpty(value)) {
                return;
            }
        }
        sb.append(locationAddon.getAddressAttr().getName());
        sb.append(":");
        sb.append(' ');
        sb.append(value);
        sb.append("\n");
    }

    /**
     * Appends one line built from the tag_attr_show_format resource with the attribute name and
     * display text. Nothing is added when the value is empty or cannot be resolved.
     */
    private static void
    appendAttribute(@NonNull BookAccessor book, @NonNull Context context, @NonNull TagCache tagCache, @NonNull StringBuilder sb,
                    @NonNull AttributeMeta attr, String value) {
        if (ObjectUtils.isEmpty(value)) {
            return;
        }
        String display = null;

        if (ValueType.REFERENCE == attr.getValueType()
                || ValueType.ENUM == attr.getValueType()) {
            // From book format version 4, enum values are URLs. The value must parse to an
            // EnumKey, whose class and code locate the item under the book's root node; anything
            // else, or a missing item, drops the line.
            if (ValueType.ENUM == attr.getValueType() && (book.getBook().getFormatVersion() >= 4)) {
                Object enumKey = UrlUtil.parseUrl(book.getBookConfig(), value);
                if (enumKey == null || !EnumKey.class.isInstance(enumKey)) {
                    return;
                }
                EnumItem item = book.getRootNode().findEnumItem(
                        ((EnumKey) enumKey).getClazz(), ((EnumKey) enumKey).getCode());
                if (item == null) {
                    return;
                }
                display = stringOf(item);
            } else {
                // References, and enum values in books below format 4, are treated as keys: first
                // in tagCache, then in the book config.
                MutableObjectHolder ref = tagCache.getTag(value);
                if (ref == null) {
                    ref = book.getBookConfig().findTyped(value);
                }
                if (ref == null) {
                    return;
                }
                // A found holder is put back even when it came from the cache, so later lines with
                // the same value skip the config lookup. Holders that are not DynamicObjects are
                // cached but not shown.
                tagCache.putTag(value, ref);
                if (!DynamicObject.class.isInstance(ref)) {
                    return;
                }
                display = AttributeHelper.getDisplayValue((DynamicObject) ref);
            }
        } else {
            // Every other value type is formatted from the attribute's own type, format and unit.
            display = formatAttributeValue(context, attr, value);
        }
        if (ObjectUtils.isEmpty(display)) {
            return;
        }
        sb.append(context.getResources().getString(R.string.tag_attr_show_format, attr.getName(), display));
        sb.append('\n');
    }

    /**
     * Format the attribute value and return as a string.
     *
     * @param attr  meta data
     * @param value the value to format
     * @return the result value
     */
    @Nullable
    public static String formatAttributeValue(@NonNull Context context, @NonNull AttributeMeta attr,
                                              String value) {
        // Passes the attribute's logic type, value type, format and unit from its metadata.
        return formatValue(context, attr.getLogicType(), attr.getValueType(),
                attr.getValueFormat(), attr.getValueUnit(), value);
    }

    /**
     * Format the value by value descriptor and return as a string.
     *
     * @param valueType   the value descriptor
     * @param valueFormat the value format
     * @param valueUnit   the value unit
     * @param value       the value to format
     * @return the result value
     */
    @Nullable
    public static String formatValue(@NonNull Context context, MimeType logicType, ValueType valueType,
                                     String valueFormat, String valueUnit, String value) {
        // Empty input gives null, which appendAttribute treats as nothing to show.
        if (ObjectUtils.isEmpty(value)) {
            return null;
        }
        if (ValueType.TEXT == valueType) {
            return value;
        } else if (ValueType.INT == valueType) {
            // Without a format, the raw text is shown with the unit appended, so "5" with unit
            // "kg" gives "5kg". With a format, the value is parsed as a long (0 when it cannot be)
            // and passed to String.format, so "%d pcs" with "5" gives "5 pcs".
            if (ObjectUtils.isEmpty(valueFormat)) {
                return value + ObjectUtils.toStringSafe(valueUnit);
            } else {
                return String.format(valueFormat, ObjectUtils.toLong(value, 0L));
            }
        } else if (ValueType.REAL == valueType) {
            // REAL follows the same rule with a double, so the format "%.1f" turns "2.345" into
            // 2.3, written in the default locale.
            if (ObjectUtils.isEmpty(valueFormat)) {
                return value + ObjectUtils.toStringSafe(valueUnit);
            } else {
                return String.format(valueFormat, ObjectUtils.toDouble(value, 0d));
            }
        } else if (ValueType.BOOL == valueType) {
            // Only the exact text "0" maps to no; any other value, including "false", shows yes.
            return context.getString("0".equals(value)
                    ? R.string.no
                    : R.string.yes);
        } else if (ValueType.TIME == valueType) {
            // The value is parsed as ISO time, with 0 when parsing fails. Without a format the
            // logic type chooses the output; with a format it is applied as a TimeFormat pattern.
            long time = IsoTimeFormats.parseOr(value, 0L);
            if (ObjectUtils.isEmpty(valueFormat)) {
                return IsoTimeFormats.formatByType(time, logicType);
            } else {
                return TimeFormat.getInstance(valueFormat).format(time);
            }
        } else if (ValueType.ARRAY == valueType) {
            // Arrays and dicts show only their element count with the unit, through the same
            // resource. A missing unit becomes "" so the format argument is never null.
            int total = ListJson.parseList(value).size();
            if (ObjectUtils.isEmpty(valueUnit)) {
                valueUnit = "";
            }
            return context.getString(R.string.YoObject_array_value_total, total, valueUnit);
        } else if (ValueType.DICT == valueType) {
            int total = MapJson.parseMap(value).size();
            if (ObjectUtils.isEmpty(valueUnit)) {
                valueUnit = "";
            }
            return context.getString(R.string.YoObject_array_value_total, total, valueUnit);
        }
        // Any other value type, such as REFERENCE or ENUM, yields null here.
        return null;
    }

    /**
     * Appends to both lists without clearing them. result gets addon attributes first, in addon
     * order, then the class's own attributes sorted by show order; optional addons are not
     * expanded but added to refAddon.
     */
    public static void
    collectAttributes(@NonNull DynamicObject obj, @NonNull List<AttributeMeta> result,
                      @NonNull List<BaseAddon> refAddon) {
        YoClass entity = obj.getObject().getEntity();
        List<AttributeMeta> addonAttrList = new ArrayList<>();
        final List<AttributeMeta> sortList = new ArrayList<>();
        // Name contributes the full and then the short name, and Time its datetime attribute, each
        // looked up on the class.
        for (BaseAddon addon : entity.getAddons()) {
            switch (addon.getCode()) {
                case "Name": {
                    NameAddon nameAddon = (NameAddon) addon;
                    AttributeMeta attrFull = entity.lookupAttribute(nameAddon.getFullNameAttr());
                    AttributeMeta attrAbbr = entity.lookupAttribute(nameAddon.getShortNameAttr());
                    addonAttrList.add(attrFull);
                    addonAttrList.add(attrAbbr);
                    break;
                }
                case "Time":
                    TimeAddon timeAddon = (TimeAddon) addon;
                    addonAttrList.add(entity.lookupAttribute(timeAddon.getDatetimeAttr()));
                    break;
                case "Position":
                case "Track":
                case "Route":
                    // position, track and route attributes are not listed
                    break;
                default:
                    if (addon.isOptional()) {
                        refAddon.add(addon);
                    } else {
                        // For a required addon with a config, the config's attributes come first
                        // in its map's order. They are followed by the addon's own attributes
                        // whose codes are not keys of that map, so a code present in both is
                        // listed once, from the config.
                        AddonDefine addonDefine = addon.getConfig();
                        if (addonDefine != null) {
                            Set<String> attrInJsonCodeSet = new HashSet<>();
                            Map<String, ? extends AttributeMeta> attrInJson = addonDefine.getAttributeMap();
                            for (Map.Entry<String, ? extends AttributeMeta> entry : attrInJson.entrySet()) {
                                AttributeMeta attr = entry.getValue();
                                addonAttrList.add(attr);
                                attrInJsonCodeSet.add(entry.getKey());
                            }
                            List<? extends AttributeMeta> attrInBinary = addon.getAttributes();
                            for (AttributeMeta attr : attrInBinary) {
                                if (!attrInJsonCodeSet.contains(attr.getCode())) {
                                    addonAttrList.add(attr);
                                }
                            }
                        } else {
                            // Without a config, all of the addon's own attributes are listed.
                            addonAttrList.addAll(addon.getAttributes());
                        }
                    }
                    break;
            }
        }
        // Sorting a separate copy leaves the class's own attribute list untouched.
        sortList.addAll(entity.getAttributes());
        // Collections.sort is stable, so attributes with equal show order keep the class's order.
        // Lower show order comes first, so orders 3, 1, 2 become 1, 2, 3.
        Collections.sort(sortList, new Comparator<AttributeMeta>() {
            @Override
            public int compare(AttributeMeta o1, AttributeMeta o2) {
                return compareShowOrder(o1, o2);
            }

            public int compareShowOrder(AttributeMeta a1, AttributeMeta a2) {
                return a1.getShowOrder() - a2.getShowOrder();
            }
        });
        // Addon attributes always come before the sorted class attributes.
        result.addAll(addonAttrList);
        result.addAll(sortList);
    }

    /**
     * Helpers for attribute values stored as JSON arrays of strings.
     */
    public static class ListJson {
        /**
         * One shared Gson instance, which is thread-safe, serves every parse.
         */
        private static final Gson gson = new Gson();

        /**
         * Parse a json string to a LIST object.
         *
         * @param json the json string
         * @return the LIST object
         */
        @NonNull
        public static ArrayList<String> parseList(@Nullable String json) {
            // Null or empty text gives a new, mutable, empty list without calling Gson.
            if (ObjectUtils.isEmpty(json)) {
                return new ArrayList<>();
            }

            // The anonymous TypeToken subclass keeps the generic type, so Gson builds an ArrayList
            // of String.
            TypeToken<ArrayList<String>> type = new TypeToken<ArrayList<String>>() {
            };
            return gson.fromJson(json, type.getType());
        }

        /**
         * Convert LIST object to JSON string.
         *
         * @param list the LIST object
         * @return the json string
         */
        public static String toJson(@NonNull List<String> list) {
            // Serializes with a fresh Gson, so ["a","b"] comes back as that JSON array text.
            return new Gson().toJson(list);
        }

        /**
         * Remove the item at position of the list in json format.
         *
         * @param json     list in json format
         * @param position the position where to remove
         * @return the whole list in json format
         */
        public static String removeAt(@Nullable String json, int position) {
            // Parses the list, removes an entry and writes the list back. position is a 0-based
            // index, and a position outside the list throws IndexOutOfBoundsException, so null or
            // empty JSON always throws.
            List<String> list = parseList(json);
            list.remove(position);

            return toJson(list);
        }

        /**
         * Returns the full name from the object's Name addon, or the numbered default name when
         * there is no Name addon or the full name is empty.
         */
        public static String
        getNameOrDefault(@NonNull Context context, @NonNull DynamicObject obj, int pos,
                         @Nullable String valueUnit) {
            YoClass entity = obj.getObject().getEntity();
            NameAddon nameAddon = (NameAddon) entity.findAddon("Name");
            String full = null;
            if (nameAddon != null) {
                Map<String, String> values = nameAddon.readValues(obj);
                String codeFull = nameAddon.getFullNameAttr().getCode();
                full = values.get(codeFull);
            }
            return ObjectUtils.isEmpty(full) ? getDefaultName(context, pos, valueUnit) : full;
        }

        public static
        String getDefaultName(@NonNull Context context, int position, @Nullable String valueUnit) {
            // The shown number is 1-based, so position 0 shows 1, and a null unit is passed as "".
            return context.getString(R.string.YoObject_array_value_name_for_not_unique,
                    position + 1, valueUnit == null ? "" : valueUnit);
        }
    }

    /**
     * Helpers for attribute values stored as JSON objects with string values.
     */
    public static class MapJson {
        private static final Gson gson = new Gson();

        /**
         * Parse json object to a MAP object.
         *
         * @param json the json string
         * @return the MAP object
         */
        @NonNull
        public static LinkedHashMap<String, String> parseMap(@Nullable String json) {
            // Null or empty text gives a new empty map.
            if (ObjectUtils.isEmpty(json)) {
                return new LinkedHashMap<>();
            }

            // A LinkedHashMap keeps the JSON's key order when iterated.
            TypeToken<LinkedHashMap<String, String>> type =
                    new TypeToken<LinkedHashMap<String, String>>() {
                    };
            return gson.fromJson(json, type.getType());
        }
    }

}
