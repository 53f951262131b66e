/*
 * Per-book context for version 4 that routes several inherited v3 getters to version 4 helpers.
 * Both database getters return the same v4 BookDbManager, the rating-config and renderer-manager
 * getters return the same RendererManager, and both page-store getters return the same
 * BookInfoProvider. Each helper is created once per context and is given the context itself.
 * Instances come only from create, which constructs the context and then calls loadConfig.
 */
package com.melvario.yomemory.v4.book.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.PageType;
import com.melvario.yomemory.common.book.context.RatingManager;
import com.melvario.yomemory.common.book.context.RendererConfigLoader;
import com.melvario.yomemory.common.book.style.BookSettings;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrBoxBuilder;
import com.melvario.yomemory.v4.book.rating.RatingConfigManager;
import com.melvario.yomemory.v4.book.ui.attr.AttrViewHolderFactoryV4;

import java.util.Map;

public class BookContext
        extends com.melvario.yomemory.v3.book.page.BookContext {

    @NonNull
    @Override
    public com.melvario.yomemory.common.book.context.BookContext getBookConfig() {
        // getBookConfig and getDbManager both go through getDbManagerV4, so callers of either see
        // the same v4 manager.
        return getDbManagerV4();
    }

    @NonNull
    @Override
    public RendererConfigLoader getRatingConfig() {
        return getExtras();
    }

    @NonNull
    @Override
    public com.melvario.yomemory.v3.book.page.BookDbManager getDbManager() {
        return getDbManagerV4();
    }

    @NonNull
    @Override
    public com.melvario.yomemory.v3.book.page.RendererManager getRendererManager() {
        return getExtras();
    }

    @NonNull
    @Override
    public com.melvario.yomemory.v3.book.page.PageTypeV3 getPageStoreV3() {
        return getInfoProvider();
    }

    @NonNull
    @Override
    public PageType getPageStore() {
        return getInfoProvider();
    }

    private final BookInfoProvider infoProvider = new BookInfoProvider(this);

    private final RatingConfigManager ratingManager = new RatingConfigManager(this);

    @NonNull
    @Override
    public RatingManager getBookFile() {
        return ratingManager;
    }

    private final AttrViewHolderFactoryV4 attributes = new AttrViewHolderFactoryV4(this);

    @NonNull
    @Override
    public AttrBoxBuilder<?> getAttributeAdapter() {
        return attributes;
    }

    private final RendererManager extras = new RendererManager(this);

    /**
     * Private; contexts are built through create so that loadConfig always runs.
     */
    private BookContext(@NonNull BookContextFactory factory,
            @NonNull EncryptedBook book, @Nullable BookSettings settings,
            @NonNull BookDbManager database, boolean editable) {
        super(factory, book, settings, database, editable);
    }

    static BookContext create(@NonNull BookContextFactory factory,
            @NonNull EncryptedBook book, @Nullable BookSettings settings,
            @NonNull BookDbManager database, boolean editable) {
        final BookContext bookContext = new BookContext(factory, book,
                settings, database, editable);
        // Field initializers run only after the superclass constructor returns, so calling
        // loadConfig here lets it see infoProvider, ratingManager, attributes and extras already
        // assigned.
        bookContext.loadConfig();
        return bookContext;
    }

    @Override
    public void loadConfig() {
        // The base configuration loads first, and the book's tag configuration is then applied on
        // top of it.
        super.loadConfig();

        TagConfig config = new TagConfig.Loader()
                .loadFromBook(getBook());
        if (null != config) {
            getRootNode().accept(config.getEnumConfig());
        } else {
            // The cast to Map picks the accept overload that takes a map, so the root node
            // receives null when the book stores no tag configuration.
            getRootNode().accept((Map) null);
        }
    }

    @NonNull
    public BookDbManager getDbManagerV4() {
        // The cast expects the manager passed to create to be a v4 BookDbManager, which is what
        // DatabaseFactory creates.
        return (BookDbManager) super.getDbManager();
    }

    @NonNull
    public RendererManager getExtras() {
        return this.extras;
    }

    @NonNull
    public BookInfoProvider getInfoProvider() {
        return this.infoProvider;
    }

    @NonNull
    @Override
    public String getName() {
        return "BookContextV4";
    }
}
