/*
 * Loads renderer configuration for v3 books. It exposes a RendererableManager, built from the same
 * book context, as its layer store and reports a fixed name. The type parameters pass straight to
 * RendererConfigLoader.
 */
package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.context.LayerManager;
import com.melvario.yomemory.common.book.context.OverlayStore;
import com.melvario.yomemory.common.book.context.RendererConfigLoader;
import com.melvario.yomemory.common.book.context.RendererData;

public class RendererManager<BC extends BookContext,
        B extends OverlayStore,
        R extends RendererData<B>>
        extends RendererConfigLoader<BC, B, R> {

    @NonNull
    private final RendererableManager renderer;

    protected RendererManager(@NonNull final BC bookContext) {
        super(bookContext);
        this.renderer = new RendererableManager(bookContext);
    }

    @NonNull
    @Override
    public LayerManager getStore() {
        return renderer;
    }


    @NonNull
    @Override
    public String getName() {
        return "RendererManagerV3";
    }
}
