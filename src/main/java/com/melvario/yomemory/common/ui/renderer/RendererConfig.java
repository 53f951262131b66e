/*
 * Pairs a RendererType with a TypeDescriptor configuration as one immutable value; both fields are
 * set once in the constructor and marked non-null.
 */
package com.melvario.yomemory.common.ui.renderer;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.marker.RendererType;

import org.melvario.model.TypeDescriptor;

/**
 * Renderer config data class
 *
 */
public class RendererConfig {

    @NonNull
    private final RendererType renderer;
    @NonNull
    private final TypeDescriptor config;


    public RendererConfig(@NonNull RendererType renderer, @NonNull TypeDescriptor config) {
        this.renderer = renderer;
        this.config = config;
    }
}
