/*
 * Holds an object's full name and short name as two text attributes in its Name addon values.
 * writeValue passes a code-to-text map to fillValue, writeAttribute sets one name by code, and
 * readValues returns both current values. Each instance works on its own copies of the two static
 * templates, and copy and withConfig differ in whether they keep the current copies or start from
 * the templates again.
 */
package org.melvario.addon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.melvario.R;
import org.melvario.app.YoApplication;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.ClassManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.ValueType;
import org.melvario.util.LogUtil;
import org.melvario.util.MimeType;
import org.melvario.util.ObjectUtils;

public class NameAddon extends ValueAddon<Map<String, String>> {

    public static final String CODE = "Name";
    private static final String MIN_LENGTH_LIMIT = "1";
    private static final String NAME = YoApplication.getInstance().getString(R.string.YoAddon_name);
    private static ValueType VALUE_TYPE = ValueType.TEXT;
    private static final AttributeDefinition FULL_NAME_ATTR = new AttributeDefinition(CODE, "full_name", NAME,
            MimeType.UNCERTERN, VALUE_TYPE, null, false, true, NAME, MIN_LENGTH_LIMIT, "99", null, null, 0);
    private static final String SHORT_NAME = YoApplication.getInstance().getString(R.string.YoAddon_short_name);
    private static final AttributeDefinition SHORT_NAME_ATTR = new AttributeDefinition(CODE, "short_name", SHORT_NAME,
            MimeType.UNCERTERN, VALUE_TYPE, null, false, false, SHORT_NAME, MIN_LENGTH_LIMIT, "10", null, null, 0);
    private final AttributeDefinition fullNameAttr;
    private final AttributeDefinition shortNameAttr;

    public NameAddon(@NonNull ClassManager classManager, long id) {
        // Creates a fresh addon with no config and private copies of both templates.
        this(classManager, id, null, FULL_NAME_ATTR.copy(), SHORT_NAME_ATTR.copy());
    }

    private NameAddon(@NonNull ClassManager classManager, long id, @Nullable AddonDefine config, @NonNull AttributeDefinition fullNameAttr, @NonNull AttributeDefinition shortNameAttr) {
        // Not optional, and the localized name serves as both the name and the description.
        super(classManager, id, CODE, NAME, NAME, false, config, fullNameAttr, shortNameAttr);
        this.fullNameAttr = fullNameAttr;
        this.shortNameAttr = shortNameAttr;
    }

    @Override
    public NameAddon copy() {
        // Keeps the config and copies the current attribute definitions.
        return new NameAddon(getClassManager(), getModifiedTime(), getConfig(), fullNameAttr.copy(), shortNameAttr.copy());
    }

    @Override
    public final NameAddon withConfig(@Nullable AddonDefine config) {
        // Uses fresh template copies under the new config.
        return new NameAddon(getClassManager(), getObject().getModifiedTime(), config, FULL_NAME_ATTR.copy(), SHORT_NAME_ATTR.copy());
    }

    /**
     * Returns null when the object has no Name values. Otherwise returns a new map keyed by both
     * attribute codes, whose values may be null when unset.
     */
    public Map<String, String> readValues(@NonNull DynamicObject dynamicObject) {
        AddonObject obj = dynamicObject.getAddonObject(CODE);
        if (obj == null) {
            return null;
        }
        Map<String, String> values = new HashMap<>();
        values.put(fullNameAttr.getCode(), obj.getValue(fullNameAttr));
        values.put(shortNameAttr.getCode(), obj.getValue(shortNameAttr));
        return values;
    }

    @Override
    public void fillValue(@NonNull AddonObject obj, Map<String, String> values) {
        // values must be non-null, since it is read without a check. A missing entry passes null
        // on to formatValue.
        obj.setValue(FULL_NAME_ATTR.getCode(), ValueType.formatValue(ValueType.TEXT, values.get(fullNameAttr.getCode())));
        obj.setValue(SHORT_NAME_ATTR.getCode(), ValueType.formatValue(ValueType.TEXT, values.get(shortNameAttr.getCode())));
    }

    public void setAttribute(@NonNull AddonObject obj, String attrCode, String value) {

        // Codes are compared against the template codes with ObjectUtils.equalsLoosely. A code
        // that matches neither name is only logged, and obj is left unchanged.
        if (ObjectUtils.equalsLoosely(FULL_NAME_ATTR.getCode(), attrCode)) {
            obj.setValue(FULL_NAME_ATTR.getCode(), ValueType.formatValue(ValueType.TEXT, value));
        } else if (ObjectUtils.equalsLoosely(SHORT_NAME_ATTR.getCode(), attrCode)) {
            obj.setValue(SHORT_NAME_ATTR.getCode(), ValueType.formatValue(ValueType.TEXT, value));
        } else {
            LogUtil.warn("NameAddon", "NameAddon not exists attribute: " + attrCode, null);
        }
    }

    public AddonObject writeAttribute(@NonNull DynamicObject dynamicObject, @NonNull String code, String value) {
        // Gets or creates the Name values on the object, as writeValue does, then sets one
        // attribute.
        AddonObject obj = dynamicObject.getAddonObject(getCode());
        if (obj == null) {
            obj = new AddonObject(this);
            dynamicObject.putAddonObject(getCode(), obj);
        }
        this.setAttribute(obj, code, value);
        return obj;
    }

    /**
     * Returns this instance's copy, not the shared template.
     */
    public AttributeDefinition getFullNameAttr() {
        return fullNameAttr;
    }

    public AttributeDefinition getShortNameAttr() {
        return shortNameAttr;
    }
}
