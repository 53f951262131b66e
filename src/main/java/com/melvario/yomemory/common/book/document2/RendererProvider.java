/*
 * Abstract lookup mapping a TypeDescriptor to its Renderer, returning null when no renderer
 * handles that type.
 */
package com.melvario.yomemory.common.book.document2;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.model.TypeDescriptor;

public abstract class RendererProvider {

    protected RendererProvider() {
    }

    @Nullable
    public abstract Renderer findRenderer(@NonNull TypeDescriptor type);
}
