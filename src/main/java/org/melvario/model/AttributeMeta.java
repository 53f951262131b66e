/*
 * A read-only view of an attribute's definition, implemented by both AttributeDefinition and
 * AttributeSpec in this package; both implementations shown build a non-null logic type.
 */
package org.melvario.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.util.MimeType;

import java.io.Serializable;

public interface AttributeMeta extends Serializable {

    @NonNull String getClazzCode();

    @NonNull String getCode();

    @NonNull String getName();

    @NonNull MimeType getLogicType();

    @NonNull ValueType getValueType();

    @Nullable ValueType getEntryType();

    boolean isUnique();

    @Nullable String getValueLimit1();

    @Nullable String getValueLimit2();

    @Nullable String getValueFormat();

    @Nullable String getValueUnit();

    int getShowOrder();

    boolean isAllowNull();

    @Nullable String getDefaultValue();
}
