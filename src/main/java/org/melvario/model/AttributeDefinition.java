/*
 * Holds one attribute definition: code and name live in an anonymous type descriptor, identity
 * (modified time, sequence, id) lives in an ObjectImpl, and the value rules (value and entry type,
 * nullability, uniqueness, default, limits, format, unit, display order) are plain fields. The
 * three constructors chain down to the full one; the spec-based one parses the spec's value type
 * code into a value type and a container entry type. Equality and hashing use only the class code
 * and the code, so definitions with different ids or value rules compare equal. copy rebuilds a
 * new instance from the stored identity and fields.
 */
package org.melvario.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.util.MimeType;

import java.io.Serializable;

public final class AttributeDefinition implements Serializable, AttributeMeta, Copyable, MutableObject.MutableObjectHolder<TypeDescriptor> {

    /**
     * Marked transient, so Java serialization does not write it; it is the source of getCode and
     * getName.
     */
    @NonNull
    private final transient TypeDescriptor.AbstractTypeDescriptor cnuPlug;
    /**
     * Transient like the descriptor; getKey, getOwner, getObject and all three identity getters
     * hand out this same instance.
     */
    @NonNull
    private final transient ObjectImpl<TypeDescriptor> identifyPlug;

    @NonNull
    private String clazzCode;
    @NonNull
    private MimeType logicType;
    @NonNull
    private ValueType valueType;
    @Nullable
    private ValueType entryType;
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
    public ObjectKey getKey() {
        return getIdentifyPlugView();
    }

    @Override
    public Entity getOwner() {
        return getIdentifyPlugRecord();
    }

    @Override
    @NonNull
    public MutableObject getObject() {
        return getIdentifyPlug();
    }

    public AttributeDefinition(long modified, @NonNull String clazzCode, long sequence, long id,
                               @NonNull String code, @NonNull String name,
                               @Nullable MimeType logicType, @NonNull ValueType valueType, @Nullable ValueType entryType,
                               boolean allowNull, boolean unique,
                               @Nullable String defaultValue, @Nullable String valueLimit1,
                               @Nullable String valueLimit2, @Nullable String valueFormat,
                               @Nullable String valueUnit, int showOrder) {
        // The anonymous subclass reports the dynamic-attribute class code from getClazz, whatever
        // code and name were given.
        this.cnuPlug = new TypeDescriptor.AbstractTypeDescriptor(code, name) {
            @Override
            @NonNull
            public String getClazz() {
                return ObjectType.DYNAMIC_ATTR.getClazz();
            }
        };
        this.identifyPlug = new ObjectImpl<>(ObjectType.DYNAMIC_ATTR, modified, sequence, id);

        this.clazzCode = clazzCode;
        // Maps a null logic type to UNCERTERN, which keeps getLogicType non-null.
        this.logicType = logicType == null ? MimeType.UNCERTERN : logicType;
        this.valueType = valueType;
        this.entryType = entryType;
        this.allowNull = allowNull;
        this.unique = unique;
        this.defaultValue = defaultValue;
        this.valueLimit1 = valueLimit1;
        this.valueLimit2 = valueLimit2;
        this.valueFormat = valueFormat;
        this.valueUnit = valueUnit;
        this.showOrder = showOrder;
    }

    public AttributeDefinition(@NonNull String clazzCode, @NonNull String code, @NonNull String name,
                               @Nullable MimeType logicType, @NonNull ValueType valueType, @Nullable ValueType entryType,
                               boolean allowNull, boolean unique, @Nullable String defaultValue,
                               @Nullable String valueLimit1, @Nullable String valueLimit2, @Nullable String valueFormat,
                               @Nullable String valueUnit, int showOrder) {
        // A new, unsaved definition takes TypedItem.DEFAULT_ID for both the modified time and the
        // sequence, and TimedKey.ZERO_ID for the id.
        this(TypedItem.DEFAULT_ID, clazzCode, TypedItem.DEFAULT_ID, TimedKey.ZERO_ID, code, name, logicType,
                valueType, entryType, allowNull, unique, defaultValue, valueLimit1, valueLimit2,
                valueFormat, valueUnit, showOrder);
    }

    public AttributeDefinition(@NonNull String clazzCode, @NonNull AttributeSpec A) {
        // The same value type code is read twice: fromStringOr falls back to UNKNOWN for an
        // unrecognised code, and parseContainerType supplies the entry type, which may be null.
        this(clazzCode, A.getCode(), A.getName(),
                A.getLogicType(), ValueType.fromStringOr(A.getValueTypeCode(), ValueType.UNKNOWN),
                ValueType.parseContainerType(A.getValueTypeCode()),
                A.isAllowNull(), A.isUnique(),
                A.getDefaultValue(), A.getValueLimit1(), A.getValueLimit2(),
                A.getValueFormat(), A.getValueUnit(), A.getShowOrder());
    }

    public TypeDescriptor.AbstractTypeDescriptor getCnuPlug() {
        return cnuPlug;
    }

    @NonNull
    public ObjectImpl<TypeDescriptor> getIdentifyPlug() {
        return identifyPlug;
    }

    public ObjectImpl<TypeDescriptor> getIdentifyPlugView() {
        return identifyPlug;
    }

    public ObjectImpl<TypeDescriptor> getIdentifyPlugRecord() {
        return identifyPlug;
    }

    public AttributeDefinition copy() {
        // The name passed on is getName's result, the string resolved from the descriptor's name
        // description, not the description itself; the logic type is never null at this point.
        return new AttributeDefinition(getIdentifyPlug().getModifiedTime(), this.clazzCode,
                getIdentifyPlug().getSequence(), getIdentifyPlug().getId(),
                getCode(), getName(), getLogicType(),
                getValueType(), getEntryType(),
                allowNull, unique,
                defaultValue, valueLimit1, valueLimit2, valueFormat, valueUnit,
                showOrder
        );
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AttributeDefinition that = (AttributeDefinition) o;

        // True only when both the class code and the code match; two definitions with the same
        // pair but different ids or value types are equal.
        return !(!this.clazzCode.equals(that.clazzCode) ||
                !this.getCnuPlug().getCode().equals(that.getCnuPlug().getCode()));

    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal definitions share a hash code.
        int result = 23;
        result = 31 * result + clazzCode.hashCode();
        result = 31 * result + this.getCnuPlug().getCode().hashCode();
        return result;
    }

    public String toString() {
        // Produces a form like {clazz:'c', code:'x', valueType:'V'}, with ':' and the entry type's
        // code added after V when an entry type is set.
        return "{clazz:'" + this.clazzCode + '\'' +
                ", code:'" + getCnuPlug().getCode() + '\'' +
                ", valueType:'" + valueType.getCode() + (entryType != null ? ":" + entryType.getCode() : "") + '\'' +
                '}';
    }

    @Override
    @NonNull
    public String getClazzCode() {
        return clazzCode;
    }


    /**
     * clazzCode takes part in equals and hashCode, so changing it while the object sits in a
     * hash-based collection leaves it under the old hash.
     */
    public void setClazzCode(@NonNull String clazzCode) {
        this.clazzCode = clazzCode;
    }


    @Override
    @NonNull
    public String getCode() {
        return getCnuPlug().getCode();
    }

    @Override
    @NonNull
    public String getName() {
        // The stored name description is resolved through DrawableFactory on every call.
        return DrawableFactory.resolve(getCnuPlug().getNameDesc());
    }

    @Override
    @NonNull
    public MimeType getLogicType() {
        return logicType;
    }

    @Override
    @NonNull
    public ValueType getValueType() {
        return valueType;
    }

    @Override
    @Nullable
    public ValueType getEntryType() {
        return entryType;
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
    @Nullable
    public String getValueUnit() {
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
    @Nullable
    public String getDefaultValue() {
        return defaultValue;
    }

}
