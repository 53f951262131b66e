/*
 * Supplies the version 3 book's tag and renderer config loaders to the shared BookSaver base,
 * bound to a factory of type BFD. Each call returns a new loader object.
 */
package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.context.BookSaver;
import com.melvario.yomemory.common.book.context.RendererData;
import com.melvario.yomemory.common.book.context.BookMeta;

public class BookConstructor<BFD extends BookFactoryV3>
        extends BookSaver<TagConfig, RendererConfig, BFD> {

    @NonNull
    @Override
    public RendererData.RendererDataStore getRendererCreator() {
        // Goes through createRendererSettings, so a subclass that overrides that method changes
        // what this one returns too.
        return createRendererSettings();
    }

    /**
     * Protected, so instances come from BookFactoryV3.getTaskFactory or from subclasses.
     */
    protected BookConstructor(@NonNull final BFD bookFactory) {
        super(bookFactory);
    }

    @Override
    @NonNull
    public BookMeta.AddonInitializer getTagCreator() {
        return new TagConfig.TagConfigLoader();
    }

    @NonNull
    public RendererConfig.ConfigLoader createRendererSettings() {
        return new RendererConfig.ConfigLoader();
    }

    @Override
    @NonNull
    public String getName() {
        return "BookConstructorV3";
    }
}
