/*
 * Layer item that pairs a type descriptor with a non-null serializable payload, fixed at
 * construction and returned as is by getData. toString prints the type's code and the payload,
 * with a trailing space after the closing brace. clone delegates to the superclass.
 */
package com.melvario.yomemory.common.map.layer;

import android.support.annotation.NonNull;

import org.melvario.model.TypeDescriptor;

import java.io.Serializable;

public abstract class DataLayerItem<T extends TypeDescriptor, D extends Serializable>
        extends LayerItem<T> implements Cloneable {

    @NonNull
    private final D data;

    protected DataLayerItem(@NonNull final T dataType, @NonNull final D data) {
        super(dataType);
        this.data = data;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @NonNull
    public final D getData() {
        return data;
    }

    @Override
    public String toString() {
        return "YomLayerItem{" +
                "dataType=" + getType().getCode() +
                ", data=" + data +
                '}' + ' ';
    }
}
