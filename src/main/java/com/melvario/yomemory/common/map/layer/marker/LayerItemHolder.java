/*
 * Carries one layer item together with the renderer type it came from and the page renderer config
 * used to show it; all three are set in the constructor and this class only reads them afterwards.
 */
package com.melvario.yomemory.common.map.layer.marker;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.marker.RendererType;

import org.melvario.model.TypeDescriptor;
import org.melvario.ui.render.PageRendererConfig;

public class LayerItemHolder<T extends TypeDescriptor> {
    @NonNull
    private final RendererType layerSource;
    @NonNull
    private final T item;
    @NonNull
    private PageRendererConfig view;

    public LayerItemHolder(@NonNull final RendererType layerSource,
                           @NonNull final T item,
                           @NonNull final PageRendererConfig view) {
        this.layerSource = layerSource;
        this.item = item;
        this.view = view;
    }

    @NonNull
    public RendererType getLayerSource() {
        return layerSource;
    }

    @NonNull
    public T getItem() {
        return item;
    }

    @NonNull
    public PageRendererConfig getView() {
        return view;
    }

}
