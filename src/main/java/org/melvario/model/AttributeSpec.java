/*
 * A serializable attribute description that keeps the value type as a code string and the logic
 * type as a key string. The parsed ValueType, entry type and MimeType are transient caches, built
 * on the first getter call and rebuilt the same way after deserialization. It can be built from
 * raw fields or from any AttributeMeta, and AttributeDefinition's spec constructor reads it
 * through getValueTypeCode and getLogicType.
 */
package org.melvario.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.util.MimeType;

import java.io.Serializable;

public final class AttributeSpec implements Serializable, AttributeMeta {

    private String clazzCode;
    @NonNull
    private String code;
    @NonNull
    private String name;
    @Nullable
    private String logicType;
    /**
     * Transient cache of logicType; when null, getLogicType rebuilds it from the key.
     */
    private transient MimeType logicTypeMime;
    @NonNull
    private String valueTypeCode;
    /**
     * valueType and entryType are always filled together, so a null valueType means neither has
     * been computed yet.
     */
    private transient ValueType valueType;
    @Nullable
    private transient ValueType entryType;
    private boolean allowNull = false;
    private boolean unique = false;
    @Nullable
    private String defaultValue;
    @Nullable
    private String valueLimit1;
    @Nullable
    private String valueLimit2;
    @Nullable
    private String valueFormat;
    @Nullable
    private String valueUnit;
    private int showOrder;

    @Override
    public Object clone() {
        return copy();
    }

    private AttributeSpec() {
    }

    /**
     * logicType is not set here and stays null; copy fills it afterwards.
     */
    public AttributeSpec(@NonNull String clazzCode, @NonNull String code, @NonNull String name,
                         @NonNull String valueTypeCode, boolean allowNull, boolean unique,
                         @Nullable String defaultValue, @Nullable String valueLimit1, @Nullable String valueLimit2,
                         @Nullable String valueFormat, @Nullable String valueUnit, int showOrder) {
        this.clazzCode = clazzCode;
        this.code = code;
        this.name = name;
        this.valueTypeCode = valueTypeCode;
        this.allowNull = allowNull;
        this.unique = unique;
        this.defaultValue = defaultValue;
        this.valueLimit1 = valueLimit1;
        this.valueLimit2 = valueLimit2;
        this.valueFormat = valueFormat;
        this.valueUnit = valueUnit;
        this.showOrder = showOrder;
    }

    public AttributeSpec(@NonNull AttributeMeta A) {
        this.clazzCode = A.getClazzCode();
        this.code = A.getCode();
        this.name = A.getName();
        this.logicTypeMime = A.getLogicType();
        // Both the key and the parsed MimeType are stored, so getLogicType returns the source's
        // MimeType without rebuilding it.
        this.logicType = logicTypeMime.getKey();
        // Only the value type's code is kept; entryType is worked out again from this code on
        // first access.
        this.valueTypeCode = A.getValueType().getCode();
        this.defaultValue = A.getDefaultValue();
        this.valueLimit1 = A.getValueLimit1();
        this.valueLimit2 = A.getValueLimit2();
        this.showOrder = A.getShowOrder();
        this.allowNull = A.isAllowNull();
        this.unique = A.isUnique();
        this.valueFormat = A.getValueFormat();
        this.valueUnit = A.getValueUnit();
    }

    public AttributeSpec copy() {
        AttributeSpec c = new AttributeSpec(clazzCode, code, name, valueTypeCode,
                allowNull, unique,
                defaultValue, valueLimit1, valueLimit2, valueFormat, valueUnit, showOrder);
        // Only the logicType key is carried over; the copy's transient caches start empty and fill
        // lazily.
        c.logicType = logicType;
        return c;
    }

    public String toString() {
        return "{" +
                "code:'" + code + '\'' +
                ", name:'" + name + '\'' +
                ", logicType:'" + logicType + '\'' +
                ", valueType:'" + getValueType().getCode() + (getEntryType() != null ? ":" + getEntryType().getCode() : "") + '\'' +
                '}';
    }

    @Override
    @NonNull
    public String getClazzCode() {
        return clazzCode;
    }

    @Override
    @NonNull
    public String getCode() {
        return code;
    }

    public void setCode(@NonNull String code) {
        this.code = code;
    }

    @Override
    @NonNull
    public String getName() {
        return name;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    @Override
    @NonNull
    public MimeType getLogicType() {
        // A spec built without a logic type creates a MimeType from a null key here.
        if (logicTypeMime == null) logicTypeMime = new MimeType(this.logicType);
        return logicTypeMime;
    }

    @NonNull public String getValueTypeCode() {
        return valueTypeCode;
    }

    @Override
    @NonNull
    public ValueType getValueType() {
        // Either getter fills both caches, so whichever runs first parses the code; an
        // unrecognised code becomes UNKNOWN.
        if (valueType == null) {
            valueType = ValueType.fromStringOr(valueTypeCode, ValueType.UNKNOWN);
            entryType = ValueType.parseContainerType(valueTypeCode);
        }
        return valueType;
    }

    @Override
    @Nullable
    public ValueType getEntryType() {
        if (valueType == null) {
            valueType = ValueType.fromStringOr(valueTypeCode, ValueType.UNKNOWN);
            entryType = ValueType.parseContainerType(valueTypeCode);
        }
        return entryType;
    }

    public void setValueType(@NonNull ValueType valueType) {
        // entryType is not recomputed, so it keeps whatever was cached before, or stays null if
        // nothing was cached.
        this.valueType = valueType;
        valueTypeCode = valueType.getCode();
    }

    @Override
    public boolean isUnique() {
        return unique;
    }

    @Override
    @Nullable
    public String getValueLimit1() {
        return valueLimit1;
    }

    @Override
    @Nullable
    public String getValueLimit2() {
        return valueLimit2;
    }

    @Override
    @Nullable
    public String getValueFormat() {
        return valueFormat;
    }

    @Override
    @Nullable public String getValueUnit() {
        return valueUnit;
    }

    @Override
    public int getShowOrder() {
        return showOrder;
    }

    @Override
    public boolean isAllowNull() {
        return allowNull;
    }

    @Override
    @Nullable public String getDefaultValue() {
        return defaultValue;
    }
}
