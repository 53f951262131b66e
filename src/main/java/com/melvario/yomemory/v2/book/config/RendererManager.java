/*
 * Binds a V2 book context to a renderer config loader. The constructor passes the context to the
 * base loader and builds one RendererableManagerV2 from that same context.
 */
package com.melvario.yomemory.v2.book.config;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.context.LayerManager;
import com.melvario.yomemory.common.book.context.RendererConfigLoader;

public class RendererManager extends RendererConfigLoader<BookContextV2, RendererableStoreV2, RendererConfig> {

    @NonNull
    private final RendererableManagerV2 renderer;

    /**
     * The base loader gets the renderer itself as its layer store, so getStore and getRenderer
     * return the same instance.
     */
    @NonNull
    @Override
    public LayerManager getStore() {
        return getRenderer();
    }

    public RendererManager(@NonNull BookContextV2 context) {
        super(context);
        this.renderer = new RendererableManagerV2(context);
    }

    @NonNull
    public RendererableManagerV2 getRenderer() {
        return renderer;
    }

    @NonNull
    @Override
    public String getName() {
        return "RendererManagerV2";
    }
}
