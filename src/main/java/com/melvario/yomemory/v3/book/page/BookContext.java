package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BaseBookDbManager;
import com.melvario.yomemory.common.book.context.BaseRendererManager;
import com.melvario.yomemory.common.book.context.PageStore;
import com.melvario.yomemory.common.book.context.RatingManager;
import com.melvario.yomemory.common.book.environment.BaseEnvProviderFactory;
import com.melvario.yomemory.common.book.style.BookSettings;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrBoxBuilder;
import com.melvario.yomemory.v2.book.ui.attr.AttrViewHolderFactoryV2;
import com.melvario.yomemory.v3.book.env.provider.EnvProviderFactory;

/**
 * Per-book runtime state: database, page store, renderers, ratings, env providers and attribute
 * views for a version 3 book.
 */
public class BookContext extends BookAccessor {

    /**
     * This is null until a config is loaded or set. Callers of getConfig must handle null.
     */
    @Nullable
    private BookSettings config;

    private final BookDbManager dbManager;
    private final PageStoreV3 pageStore;
    private final RendererManager rendererManager;
    private final RatingManagerV3 ratingManager;
    private final EnvProviderFactory envProviderFactory;
    private final AttrBoxBuilder attrBoxBuilder;

    @Override
    @NonNull
    public BaseBookDbManager getBookDb() {
        return getDbManager();
    }

    @Override
    @NonNull
    public BaseRendererManager getRendererManager() {
        return getRendererManagerV3();
    }

    @Override
    @NonNull
    public PageStore getPageStore() {
        return getPageStoreV3();
    }

    @Override
    public BaseEnvProviderFactory getEnvProviderFactory() {
        return getEnvProviderFactoryV3();
    }

    /**
     * config and dbManager are assigned before the managers are built, because each manager
     * receives this context and may read them.
     */
    protected BookContext(@NonNull final com.melvario.yomemory.common.book.context.BookContextFactory factory,
            @NonNull final EncryptedBook book, @Nullable final BookSettings config,
            @NonNull final BookDbManager dbManager, final boolean writable) {
        super(factory, book, writable);

        this.config = config;
        this.dbManager = dbManager;

        pageStore = new PageStoreV3(this);
        rendererManager = new RendererManager<>(this);
        ratingManager = new RatingManagerV3(this);
        envProviderFactory = new EnvProviderFactory(this);
        // The attribute view factory of version 2 is reused for version 3 books.
        attrBoxBuilder = new AttrViewHolderFactoryV2(this);
    }

    /**
     * loadConfig runs only after the constructor has finished, so it sees every manager already in
     * place.
     */
    public static BookContext create(@NonNull final BookContextFactory factory,
            @NonNull final EncryptedBook book, @Nullable final BookSettings config,
            @NonNull final BookDbManager dbManager, final boolean writable) {
        final BookContext bookContext =
                new BookContext(factory, book, config, dbManager, writable);
        bookContext.loadConfig();
        return bookContext;
    }

    @Override
    @Nullable
    public BookSettings getConfig() {
        return config;
    }

    /**
     * Replaces the config in memory only. Persisting it is up to
     * BookContextFactory.saveBookConfig.
     */
    public void setConfig(@NonNull final BookSettings config) {
        this.config = config;
    }

    @NonNull
    public BookDbManager getDbManager() {
        return dbManager;
    }

    @NonNull
    public RendererManager getRendererManagerV3() {
        return rendererManager;
    }

    @Override
    @NonNull
    public RatingManager getRatingManager() {
        return ratingManager;
    }

    @NonNull
    public PageStoreV3 getPageStoreV3() {
        return pageStore;
    }

    public EnvProviderFactory getEnvProviderFactoryV3() {
        return envProviderFactory;
    }

    @Override
    @NonNull
    public AttrBoxBuilder<?> getAttrBoxBuilder() {
        return attrBoxBuilder;
    }

    @NonNull
    @Override
    public String getLogTag() {
        return "BookContextV3";
    }

}
