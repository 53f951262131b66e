/*
 * Supplies the format-2 factories for tag configuration and renderer configuration to the shared
 * BookSaver base. The overridden getters getTagCreator and getRendererCreator delegate to
 * createPolicy and createLoader, so each call hands back a freshly built loader rather than a
 * cached one.
 */
package com.melvario.yomemory.v2.book.config;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.context.BookMeta;
import com.melvario.yomemory.common.book.context.BookSaver;
import com.melvario.yomemory.common.book.context.RendererData;

public class BookConstructorV2 extends BookSaver<TagConfigV2, RendererConfig, BookModuleV2> {

    /**
     * Protected, so instances come from BookModuleV2.getBookConstructor, which builds a new one on
     * every call.
     */
    protected BookConstructorV2(@NonNull BookModuleV2 module) {
        super(module);
    }

    @NonNull
    public TagConfigV2.TagConfigLoader createPolicy() {
        return new TagConfigV2.TagConfigLoader();
    }

    @NonNull
    public RendererConfig.RendererConfigLoader createLoader() {
        return new RendererConfig.RendererConfigLoader();
    }

    @NonNull
    @Override
    public BookMeta.AddonInitializer getTagCreator() {
        return createPolicy();
    }

    @NonNull
    @Override
    public RendererData.RendererDataStore getRendererCreator() {
        return createLoader();
    }

    @NonNull
    @Override
    public String getName() {
        return "BookConstructorV2";
    }
}
