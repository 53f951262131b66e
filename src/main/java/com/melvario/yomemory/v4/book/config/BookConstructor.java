package com.melvario.yomemory.v4.book.config;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.context.BaseRendererConfig;
import com.melvario.yomemory.common.book.context.BaseTagConfig;
import com.melvario.yomemory.common.book.context.BookSaver;
import com.melvario.yomemory.common.book.context.RendererRegistry;

/**
 * Saver for version 4 books. It supplies the tag and renderer config loaders.
 */
public class BookConstructor extends BookSaver<TagConfig, RendererConfig,
        BookFactory> {
    @NonNull
    @Override
    public BaseRendererConfig.Loader getRendererCreator() {
        return createRendererLoader();
    }

    /**
     * Every call gives a new registry backed by a new loader. Nothing is shared between callers.
     */
    @Override
    public RendererRegistry createRenderer() {
        return createConstructorFactory();
    }

    protected BookConstructor(@NonNull BookFactory factory) {
        super(factory);
    }

    @NonNull
    @Override
    public BaseTagConfig.Loader getTagCreator() {
        return new TagConfig.Loader();
    }

    /**
     * Returns a new loader each time.
     */
    @NonNull
    public RendererConfig.Loader createRendererLoader() {
        return new RendererConfig.Loader();
    }

    public BookConstructorFactory createConstructorFactory() {
        return new BookConstructorFactory(createRendererLoader());
    }

    @NonNull
    @Override
    public String getName() {
        return "BookConstructorV4";
    }

    /**
     * Inner class, so each registry is tied to the BookConstructor that made it.
     */
    class BookConstructorFactory extends RendererRegistry<RendererConfig> {

        public BookConstructorFactory(
                @NonNull RendererConfig.Loader rendererFactory) {
            super(rendererFactory);
        }
    }
}
