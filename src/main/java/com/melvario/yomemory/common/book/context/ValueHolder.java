/*
 * Abstract base holding one non-null addon in a public final field.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;

import org.melvario.addon.BaseAddon;

public abstract class ValueHolder<A extends BaseAddon> {

    @NonNull
    public final A value;

    public ValueHolder(@NonNull final A value) {
        this.value = value;
    }
}
