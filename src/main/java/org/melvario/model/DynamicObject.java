package org.melvario.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.db.BaseObjectTable;
import org.melvario.dynamic.ClassDatabase;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.util.CollectionUtils;
import org.melvario.util.KeyAliasMap;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.melvario.db.BaseObjectTable.authorGid;
import static org.melvario.db.BaseObjectTable.objGid;

/**
 * Object whose attributes are defined by a dynamic {@link YoClass}.
 */
public final class DynamicObject
        extends IdentifiedHolder<YoClass> {

    /**
     * Tag for errors logged when setValue gets an attribute name the class does not define.
     */
    private static final String LOG_TAG = "YoObject";

    /**
     * NULL object.
     */
    public static final DynamicObject NULL = new DynamicObject(YoClass.NULL, Collections.<String, String>emptyMap(),
            null);

    /**
     * Keyed by addon type, so an object holds at most one addon object per type.
     */
    @NonNull
    private final Map<String, AddonObject> addonObjects = new HashMap<>();
    /**
     * Attribute values keyed by alias groups, so one value can be read by any of its names.
     */
    private final KeyAliasMap<String> values;

    /**
     * {@inheritDoc}
     */
    @Override
    public Copyable copy() {
        return duplicate();
    }

    /**
     * clone this object to a new one.
     *
     * @return clone this object to a new one.
     */
    @Override
    public Object clone() {
        return duplicate();
    }

    /**
     * Constructor.
     *
     * @param clazz     object class.
     * @param valueMap  map of column aliases to values.
     * @param addonMaps map of addon type to addon value map.
     */
    DynamicObject(@NonNull final YoClass clazz, @NonNull final Map<String, String> valueMap,
            @Nullable final Map<String, Map<String, String>> addonMaps) {

        // The author gid, object gid and id come out of the same value map as the attributes.
        // DEFAULT_ID and ZERO_ID are passed as the fallbacks for these three entries.
        super(clazz, ObjectUtils.toLong(valueMap.get(authorGid.name), Entity.DEFAULT_ID), ObjectUtils.toLong
                (valueMap.get(objGid.name), Entity.DEFAULT_ID), ObjectUtils.toLong(valueMap.get(BaseObjectTable
                .ID_COLUMN.name), ObjectKey.ZERO_ID));

        // Must exist before the loop below, which passes this half-built object to the class to
        // store each value.
        this.values = new KeyAliasMap<>(false);

        for (final Map.Entry<String, String> en : valueMap.entrySet()) {
            // Every entry is written through the class, including the identity columns already
            // read above.
            clazz.writeAttributeValue(this, en.getKey(), en.getValue());
        }

        if (null != addonMaps) {
            // Walks the addons the class declares, not the map, so map entries for undeclared
            // addon types are ignored.
            for (final BaseAddon addon : clazz.getAddons()) {
                final Map<String, String> aMap = addonMaps.get(addon.getType());
                // A missing or empty map for an addon creates no addon object, so getAddonObject
                // returns null for it.
                if (CollectionUtils.isEmpty(aMap)) {
                    continue;
                }

                this.addonObjects.put(addon.getType(), new AddonObject(addon, aMap));
            }
        }
    }

    /**
     * Constructor for duplication usage.
     *
     * @param other original object.
     */
    private DynamicObject(@NonNull final DynamicObject other) {
        super(other);

        // The values map is rebuilt from the original's. The addon objects themselves are shared
        // with the original; only the map holding them is new.
        this.values = new KeyAliasMap<>(other.values);
        this.addonObjects.putAll(other.addonObjects);
    }

    /**
     * Constructor.
     *
     * @param identity  object identity.
     * @param valueMap  dynamic attribute map for easy retrieval.
     * @param addonMaps addon map.
     */
    DynamicObject(@NonNull final MutableObject<YoClass> identity, @NonNull final KeyAliasMap<String> valueMap,
            @Nullable final Collection<AddonObject> addonMaps) {

        super(identity);

        this.values = new KeyAliasMap<>(valueMap);

        if (null != addonMaps) {
            for (final AddonObject addonObject : addonMaps) {
                // Keyed by the addon's own type, so a later addon object of the same type replaces
                // an earlier one.
                this.addonObjects.put(addonObject.getObject().getType(), addonObject);
            }
        }
    }

    /**
     * Method to duplicate this object instance.
     *
     * @return duplicated instance.
     */
    public DynamicObject duplicate() {
        return new DynamicObject(this);
    }

    /**
     * Attribute values and addons play no part. Objects are equal when their entity and sequence
     * match, and then, if no sequence is set, their ids also match.
     */
    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (null == o || this.getClass() != o.getClass()) {
            return false;
        }

        final DynamicObject that = (DynamicObject) o;
        // YoClass must be equal.
        if (!getObject().getEntity().equals(that.getObject().getEntity())) {
            return false;
        }
        // sequence must be equal.
        if (getObject().getSequence() != that.getObject().getSequence()) {
            return false;
        }
        // a set sequence identifies the object on its own.
        if (TypedItem.DEFAULT_ID != getObject().getSequence()) {
            return true;
        }

        return getObject().getId() == that.getObject().getId();
    }

    /**
     * Follows equals: hashes the sequence when it is set, otherwise the id when it is not ZERO_ID.
     */
    @Override
    public final int hashCode() {
        int result = getObject().getEntity().hashCode();
        // hash by sequence when it is set.
        if (TypedItem.DEFAULT_ID != getObject().getSequence()) {
            // Folds the 64-bit value into 32 bits by XOR of its high and low halves, the same way
            // Long.hashCode does.
            result = 31 * result + (int) (getObject().getSequence() ^ (getObject().getSequence() >>> 32));
            return result;
        }
        if (ObjectKey.ZERO_ID != getObject().getId()) {
            result = 31 * result + (int) (getObject().getId() ^ (getObject().getId() >>> 32));
            return result;
        }

        return super.hashCode();
    }

    /**
     * Method to find reference.
     *
     * @param db   class database.
     * @param attr {@link AttributeMeta}
     * @return Reference object.
     */
    @Nullable
    public DynamicObject findReference(@NonNull final ClassDatabase<?, ?> db, @NonNull final AttributeMeta attr) {
        // Only REFERENCE and ENUM attributes hold a key of another object; any other type gives
        // null.
        if (ValueType.REFERENCE != attr.getValueType() && ValueType.ENUM != attr.getValueType()) {
            return null;
        }

        final String val = this.getAttribute(attr);
        if (ObjectUtils.isEmpty(val)) {
            return null;
        }

        // A match that is not a DynamicObject also gives null.
        final MutableObject.MutableObjectHolder<?> found = db.findTyped(val);
        return DynamicObject.class.isInstance(found) ? (DynamicObject) found : null;
    }

    /**
     * Method to retrieve addon objects.
     *
     * @return map of addon objects.
     */
    @NonNull
    public Map<String, AddonObject> getAddonObjects() {
        // A read-only view, not a copy, so later putAddonObject calls show through it.
        return Collections.unmodifiableMap(this.addonObjects);
    }

    /**
     * Retrieve certain addon object of specified type.
     *
     * @param addonType addon type.
     * @return addon object.
     */
    @Nullable
    public AddonObject getAddonObject(@NonNull final String addonType) {
        return this.addonObjects.get(addonType);
    }

    /**
     * Method to add addon object.
     *
     * @param addonObj addon object.
     */
    public void putAddonObject(@NonNull final AddonObject addonObj) {
        this.addonObjects.put(addonObj.getObject().getType(), addonObj);
    }

    /**
     * Method to put addon object.
     *
     * @param addonType addon type.
     * @param addon     addon object.
     */
    public void putAddonObject(@NonNull final String addonType, @Nullable final AddonObject addon) {
        // A null addon is stored as a null mapping, and getAddonObject then returns null just as
        // for an absent type.
        this.addonObjects.put(addonType, addon);
    }

    /**
     * Retrieve certain attribute value.
     *
     * @param attr attribute meta.
     * @return attribute string value.
     */
    @Nullable
    public String getAttribute(@NonNull final AttributeMeta attr) {
        return this.getObject().getEntity().readAttributeValue(this, attr.getCode());
    }

    /**
     * Looks up an attribute value by name.
     *
     * @param name attribute/slot name.
     * @return attribute string value.
     */
    @Override
    @Nullable
    public String lookupValue(@NonNull final String name) {
        return this.getObject().getEntity().readAttributeValue(this, name);
    }

    /**
     * Set attribute value.
     *
     * @param name  attribute/slot name.
     * @param value attribute value.
     */
    public void setAttribute(@NonNull final String name, String value) {
        this.getObject().getEntity().writeAttributeValue(this, name, value);
    }

    // ++++++++++++++++ dynamic attributes and slots ++++++++++++++++ //

    /**
     * Retrieve certain attribute value by alias name.
     *
     * @param name attribute name or alias.
     * @return certain attribute value.
     */
    String getValue(@NonNull final String name) {
        // The name is first resolved to its alias group, so any alias of an attribute finds the
        // same value.
        final Synonyms synonyms = values.findTag(name);
        return null != synonyms ? values.get(synonyms) : null;
    }

    /**
     * Set attribute value.
     *
     * @param name  attrbiute name.
     * @param value attribute value.
     */
    public void setValue(@NonNull final String name, final String value) {
        // Unknown names are logged and dropped. Known ones are normalised by formatValue before
        // storing, so a BOOL attribute always holds "1" or "0".
        final AttributeDefinition attr = this.getObject().getEntity().findAttribute(name);
        if (null == attr) {
            LogUtil.error(LOG_TAG, "attribute not found: " + name, null);
            return;
        }

        // write value by alias name.
        this.values.put(name, ValueType.formatValue(attr.getValueType(), value));
    }
    // ---------------- dynamic attributes and slots ---------------- //
}
