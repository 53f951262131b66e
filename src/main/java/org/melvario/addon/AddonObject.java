/*
 * Holds the string values of one addon for one object, keyed by attribute code, alongside the
 * identity kept by the parent holder. Values come in two ways: raw through putValues, or through
 * setValue, which checks the code against the owning addon's attribute definitions and normalizes
 * the text to that attribute's value type. A copy shares the addon but gets its own value map.
 */
package org.melvario.addon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.melvario.model.AttributeDefinition;
import org.melvario.model.AttributeMeta;
import org.melvario.model.Copyable;
import org.melvario.model.IdentifiedHolder;
import org.melvario.model.TimedKey;
import org.melvario.model.TypedItem;
import org.melvario.model.ValueType;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;

/**
 * Addon object, holding addon values.
 */
public class AddonObject extends IdentifiedHolder<BaseAddon> {

    private static final String LOG_TAG = "YoAddonObject";
    /**
     * Maps attribute code to stored text. The map is never replaced, only changed, so views
     * returned by getValues see later writes.
     */
    private final Map<String, String> values = new HashMap<>();

    public AddonObject(@NonNull BaseAddon addon) {
        // A new, unsaved identity for the addon's object.
        super(addon, TypedItem.DEFAULT_ID, TypedItem.DEFAULT_ID, TimedKey.DEFAULT_TIME);
    }

    public AddonObject(@NonNull BaseAddon addon, @Nullable Map<String, String> values) {
        this(addon, TimedKey.ZERO_ID, TimedKey.DEFAULT_TIME, values);
    }

    public AddonObject(@NonNull BaseAddon addon, long id, long objectId, @Nullable Map<String, String> values) {
        super(addon, addon.getModifiedTime(), id, objectId);
        // A null or empty map leaves the object with no values.
        if (!CollectionUtils.isEmpty(values)) {
            this.values.putAll(values);
        }
    }

    public AddonObject(@NonNull AddonObject other) {
        super(other);
        this.values.putAll(other.values);
    }

    @Override
    public Copyable copy() {
        return new AddonObject(this);
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    /**
     * Returns a read-only view over the live map, not a snapshot.
     */
    public Map<String, String> getValues() {
        return Collections.unmodifiableMap(this.values);
    }

    /**
     * Copies the entries without checking their codes or formatting their values.
     */
    public void putValues(@NonNull Map<String, String> values) {
        this.values.putAll(values);
    }

    @Nullable
    public String getValue(@NonNull AttributeMeta attr) {
        return this.values.get(attr.getCode());
    }

    @Nullable
    @Override
    public String lookupValue(@NonNull String attrCode) {
        return this.values.get(attrCode);
    }

    public void setValue(@NonNull String attrCode, String v) {
        // Resolves the code against the owning addon's attribute definitions.
        AttributeDefinition a = this.getObject().getEntity().findAttribute(attrCode);
        if (a == null) {

            LogUtil.error(LOG_TAG, "attribute not found: addon=" + this.getObject().getType() + ", attr=" + attrCode, null);
            // An unknown code is logged and ignored, and the map is left unchanged.
            return;
        }
        this.values.put(attrCode, ValueType.formatValue(a.getValueType(), v));
    }
}
