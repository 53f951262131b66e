/*
 * Wraps one non-null model in a final field and returns it unchanged from getModel.
 */
package com.melvario.yomemory.common.book.ui.event;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookItemDescriptor;

public class ModelHolder<T extends BookItemDescriptor> {

    @NonNull
    private final T      model;

    public ModelHolder(@NonNull T model) {
        this.model = model;
    }

    @NonNull
    public T getModel() {
        return this.model;
    }
}
