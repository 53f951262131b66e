/*
 * Dispatches text lookups by environment type to a matching InfoProvider, on top of a BookHolder
 * for the book accessor. The constructor fills the map with defaults for system, app, book, page,
 * route and track, using two separate LocationInfoProvider instances for route and track.
 * Subclasses may replace or add entries with registerProvider, and resolve finds the provider for
 * a type and delegates to it.
 */
package com.melvario.yomemory.common.book.info;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EnvType;
import com.melvario.yomemory.common.book.context.BookHolder;

import java.util.HashMap;
import java.util.Map;

public abstract class InfoResolver<B extends BookAccessor> extends BookHolder<B> {

    /**
     * Raw InfoProvider lets providers for different container types share one map; a container
     * that does not match the provider's type fails with ClassCastException inside the call.
     */
    private final Map<EnvType, InfoProvider> providers = new HashMap<>();

    protected InfoResolver(@NonNull B works) {
        super(works);
        providers.put(EnvType.SYSTEM, new AppVersionTextProvider());
        providers.put(EnvType.APP, new AppVersionProvider());
        providers.put(EnvType.BOOK, new BookInfoProvider());
        providers.put(EnvType.PAGE, new PageInfoProvider<>());
        providers.put(EnvType.ROUTE, new LocationInfoProvider());
        providers.put(EnvType.TRACK, new LocationInfoProvider());
    }

    /**
     * Putting a type that is already present replaces the earlier provider, defaults included.
     */
    protected void registerProvider(@NonNull EnvType type, @NonNull InfoProvider provider) {
        providers.put(type, provider);
    }

    @Nullable
    public <T, P extends InfoProvider<T>> String resolve(@NonNull EnvType type, @NonNull Context context,
                                                         @NonNull T container, @NonNull String key) {
        final InfoProvider provider = providers.get(type);
        // A type with no provider gives null.
        if (null == provider)
            return null;
        return provider.resolve(context, container, key);
    }

}
