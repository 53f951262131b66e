/*
 * Supplies the version 4 tag and renderer loaders to the shared BookSaver base. getRendererCreator
 * and createConstructorFactory each create a new RendererConfig.Loader on every call, and
 * createRenderer wraps such a fresh loader in a BookConstructorFactory, so nothing is cached
 * between calls.
 */
package com.melvario.yomemory.v4.book.config;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.context.BookMeta;
import com.melvario.yomemory.common.book.context.RendererData;
import com.melvario.yomemory.common.book.context.BookSaver;

public class BookConstructor extends BookSaver<TagConfig, RendererConfig,
        BookFactory> {
    @NonNull
    @Override
    public RendererData.RendererDataStore getRendererCreator() {
        return createRendererLoader();
    }

    @Override
    public com.melvario.yomemory.common.book.context.RendererManager createRenderer() {
        return createConstructorFactory();
    }

    /**
     * Protected; BookFactory.getConstructor creates a new constructor each time it is called.
     */
    protected BookConstructor(@NonNull BookFactory factory) {
        super(factory);
    }

    @NonNull
    @Override
    public BookMeta.AddonInitializer getTagCreator() {
        return new TagConfig.Loader();
    }

    @NonNull
    public RendererConfig.Loader createRendererLoader() {
        return new RendererConfig.Loader();
    }

    public BookConstructorFactory createConstructorFactory() {
        // Each factory gets its own loader rather than sharing one with getRendererCreator.
        return new BookConstructorFactory(createRendererLoader());
    }

    @NonNull
    @Override
    public String getName() {
        return "BookConstructorV4";
    }

    /**
     * Adds nothing beyond binding RendererManager to the RendererConfig type.
     */
    class BookConstructorFactory extends com.melvario.yomemory.common.book.context.RendererManager<RendererConfig> {

        public BookConstructorFactory(
                @NonNull RendererConfig.Loader rendererFactory) {
            super(rendererFactory);
        }
    }
}
