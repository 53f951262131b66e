/*
 * Holds everything one open format-2 book needs: its database manager plus helpers for renderer
 * config, ratings, pages, environment providers and attribute view holders. Each base-class
 * accessor returns one of these helpers under its V2 type, so callers working through BookAccessor
 * reach the format-2 implementations. Contexts are built only through create, which constructs the
 * helpers first and then loads the configuration.
 */
package com.melvario.yomemory.v2.book.config;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.PageType;
import com.melvario.yomemory.common.book.context.RatingManager;
import com.melvario.yomemory.common.book.context.RendererConfigLoader;
import com.melvario.yomemory.common.book.info.InfoResolver;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrBoxBuilder;
import com.melvario.yomemory.v2.book.envprovider.EnvProviderFactory;
import com.melvario.yomemory.v2.book.ui.attr.AttrViewHolderFactoryV2;

public final class BookContextV2 extends BookAccessor {

    private final BookDbManagerV2 dbManager;

    private final RendererManager contextProvider;

    private final RatingConfigManagerV2 dataMapper;

    private final PageFactoryV2 dataStore;

    private final EnvProviderFactory envProviderFactory;

    private final AttrBoxBuilder<?> attrBoxBuilder;

    /**
     * Private, so instances come only from create. Each helper receives this context while it is
     * still being constructed, so the helper constructors run before the constructor finishes and
     * before loadConfig.
     */
    private BookContextV2(@NonNull BookContextFactoryV2 contextFactory,
                          @NonNull EncryptedBook book,
                          @NonNull BookDbManagerV2 dbManager,
                          boolean writable) {
        super(contextFactory, book, writable);
        this.dbManager = dbManager;
        this.contextProvider = new RendererManager(this);
        this.dataMapper = new RatingConfigManagerV2(this);
        this.dataStore = new PageFactoryV2(this);
        this.envProviderFactory = new EnvProviderFactory(this);
        this.attrBoxBuilder = new AttrViewHolderFactoryV2(this);
    }

    static BookContextV2 create(@NonNull BookContextFactoryV2 contextFactory,
                                @NonNull EncryptedBook book,
                                @NonNull BookDbManagerV2 dbManager,
                                boolean writable) {
        // loadConfig runs only after the constructor returns, so every helper field is set before
        // configuration loading starts.
        BookContextV2 context = new BookContextV2(contextFactory, book, dbManager, writable);
        context.loadConfig();
        return context;
    }

    @NonNull
    public BookDbManagerV2 getDbManager() {
        return dbManager;
    }

    /**
     * The database manager itself serves as the BookContext, since BookDbManagerV2 extends it.
     */
    @NonNull
    @Override
    public BookContext getBookConfig() {
        return getDbManager();
    }

    @NonNull
    @Override
    public RendererConfigLoader getRatingConfig() {
        return contextProvider;
    }

    @NonNull
    @Override
    public RatingManager getBookFile() {
        return getDataMapper();
    }

    @NonNull
    public RatingConfigManagerV2 getDataMapper() {
        return dataMapper;
    }

    @NonNull
    @Override
    public PageType getPageStore() {
        return getDataStore();
    }

    @NonNull
    public PageFactoryV2 getDataStore() {
        return dataStore;
    }

    /**
     * Unlike the other accessors, this one carries no non-null annotation; it returns the
     * environment provider factory built in the constructor.
     */
    @Override
    public InfoResolver getLayout() {
        return getEnvProviderFactory();
    }

    public EnvProviderFactory getEnvProviderFactory() {
        return envProviderFactory;
    }

    @NonNull
    @Override
    public AttrBoxBuilder<?> getAttributeAdapter() {
        return attrBoxBuilder;
    }

    @NonNull
    @Override
    public String getName() {
        return "BookContextV2";
    }
}
