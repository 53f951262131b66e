/*
 * One value of an enum type: it records the code of its owning enum, its own code and a display
 * name taken from the "name" entry of its field map. Equality and hashing use the item code alone,
 * so items of different enums that share a code are equal.
 */
package org.melvario.model;

import android.support.annotation.NonNull;

import java.util.Map;

/**
 * YoEnumItem<br>
 */
public class EnumItem implements TypeDescriptor {

    @NonNull
    private final String ownerCode;

    @NonNull
    private final String code;

    @NonNull
    private final Message2 name;

    EnumItem(@NonNull final String ownerCode, @NonNull final String code, @NonNull final Map<String, String> data) {
        this.ownerCode = ownerCode;
        this.code = code;
        // Only the "name" entry of the data map is kept; other entries are dropped.
        this.name = Message2.of(data.get("name"));
    }

    @Override
    @NonNull
    public String getClazz() {
        // The descriptor class here is the owning enum's code, not a fixed kind name.
        return this.ownerCode;
    }

    @Override
    @NonNull
    public String getCode() {
        return this.code;
    }

    @Override
    @NonNull
    public Message2 getNameDesc() {
        return this.name;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (null == o || getClass() != o.getClass()) {
            return false;
        }

        final EnumItem that = (EnumItem) o;

        // The owner code is not compared, which keeps equals consistent with hashCode below.
        return this.code.equals(that.code);
    }

    @Override
    public final int hashCode() {
        return this.code.hashCode();
    }

}
