/*
 * Pairs one attribute with the string value and optional hint a row shows; the value is fixed at
 * construction while the hint can be replaced.
 */
package com.melvario.yomemory.common.book.ui.attr.edit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.model.AttributeMeta;
import org.melvario.model.DynamicObject;

/**
 * attr editor item for attr editor list
 */
public class BaseAttrEditItem {

    /**
     * Package-visible so holders in this package can read it directly, as the array holder's
     * callbacks do.
     */
    final AttributeMeta attr;
    private String value;
    private DynamicObject content;
    private String hint;

    /**
     * Builds an item with no hint.
     */
    public BaseAttrEditItem(@NonNull AttributeMeta attr, @Nullable String defaultValue) {
        this(attr, defaultValue, null);
    }

    public BaseAttrEditItem(@NonNull AttributeMeta attr, @Nullable String defaultValue, @Nullable String hint) {
        this.attr = attr;
        value = defaultValue;
        content = null;
        this.hint = hint;
    }

    @NonNull
    public AttributeMeta getAttr() {
        return attr;
    }

    @Nullable
    public String getValue() {
        return value;
    }

    @Nullable
    public String getHint() {
        return hint;
    }

    public void setHint(@Nullable String hint) {
        this.hint = hint;
    }

}
