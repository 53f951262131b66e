/*
 * Holds one opened version 3 book and the helpers that serve it. The helpers are a page store, a
 * renderer manager, a rating manager, an environment provider factory and an attribute view holder
 * factory. Each helper gets this context when it is built. The overridden getters of the shared
 * BookAccessor contract return these helpers or the database manager. Build instances through
 * create, which builds the object and then calls loadConfig. The optional BookSettings may be
 * swapped later through setConfig.
 */
package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.RendererConfigLoader;
import com.melvario.yomemory.common.book.context.PageType;
import com.melvario.yomemory.common.book.context.RatingManager;
import com.melvario.yomemory.common.book.info.InfoResolver;
import com.melvario.yomemory.common.book.style.BookSettings;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrBoxBuilder;
import com.melvario.yomemory.v2.book.ui.attr.AttrViewHolderFactoryV2;
import com.melvario.yomemory.v3.book.env.provider.EnvProviderFactory;

public class BookContext extends BookAccessor {

    /**
     * Left null when no settings were passed in, and replaced through setConfig, so getMetadata
     * can return null.
     */
    @Nullable
    private BookSettings config;

    private final BookDbManager dbManager;
    private final PageTypeV3 pageStore;
    private final RendererManager rendererManager;
    private final RatingManagerV3 ratingManager;
    private final EnvProviderFactory envProviderFactory;
    private final AttrBoxBuilder attrBoxBuilder;

    /**
     * The database manager is itself the shared BookContext, so the book's config comes from the
     * same object that owns the database.
     */
    @Override
    @NonNull
    public com.melvario.yomemory.common.book.context.BookContext getBookConfig() {
        return getDbManager();
    }

    @Override
    @NonNull
    public RendererConfigLoader getRatingConfig() {
        return getRendererManager();
    }

    @Override
    @NonNull
    public PageType getPageStore() {
        return getPageStoreV3();
    }

    /**
     * Unlike most getters here, this one is not marked NonNull.
     */
    @Override
    public InfoResolver getLayout() {
        return getEnvProviderFactoryV3();
    }

    /**
     * Config and dbManager are set before the helpers are built, so each helper sees both fields
     * filled even though it receives this before the constructor returns.
     */
    protected BookContext(@NonNull final com.melvario.yomemory.common.book.context.BookContextFactory factory,
            @NonNull final EncryptedBook book, @Nullable final BookSettings config,
            @NonNull final BookDbManager dbManager, final boolean writable) {
        // Writable is false for view contexts and true for edit contexts built by
        // BookContextFactory.
        super(factory, book, writable);

        this.config = config;
        this.dbManager = dbManager;

        pageStore = new PageTypeV3(this);
        rendererManager = new RendererManager<>(this);
        ratingManager = new RatingManagerV3(this);
        envProviderFactory = new EnvProviderFactory(this);
        attrBoxBuilder = new AttrViewHolderFactoryV2(this);
    }

    /**
     * loadConfig runs only after the constructor has finished, so it sees every helper in place.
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
    public BookSettings getMetadata() {
        return config;
    }

    public void setConfig(@NonNull final BookSettings config) {
        this.config = config;
    }

    @NonNull
    public BookDbManager getDbManager() {
        return dbManager;
    }

    @NonNull
    public RendererManager getRendererManager() {
        return rendererManager;
    }

    /**
     * The shared contract's book file accessor is served by the rating manager.
     */
    @Override
    @NonNull
    public RatingManager getBookFile() {
        return ratingManager;
    }

    @NonNull
    public PageTypeV3 getPageStoreV3() {
        return pageStore;
    }

    public EnvProviderFactory getEnvProviderFactoryV3() {
        return envProviderFactory;
    }

    @Override
    @NonNull
    public AttrBoxBuilder<?> getAttributeAdapter() {
        return attrBoxBuilder;
    }

    @NonNull
    @Override
    public String getName() {
        return "BookContextV3";
    }

}
