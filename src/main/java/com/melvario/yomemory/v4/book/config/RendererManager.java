/*
 * Applies renderer configs for v4 books by running the inherited handling and then giving the
 * config's template map to the helper.
 */
package com.melvario.yomemory.v4.book.config;

import android.support.annotation.NonNull;

import com.melvario.yomemory.v3.book.page.RendererCache;

public class RendererManager extends com.melvario.yomemory.v3.book.page.RendererManager<BookContext, RendererCache, RendererConfig> {

    protected RendererManager(@NonNull BookContext bc) {
        super(bc);
    }

    @Override
    protected void applyRendererConfig(@NonNull RendererConfig rc) {
        super.applyRendererConfig(rc);
        // May pass null when the config has no page_renderer entries.
        getHelper().setTemplateMap(rc.getTemplates());
    }

    @NonNull
    @Override
    public String getName() {
        return "RendererManagerV4";
    }
}
