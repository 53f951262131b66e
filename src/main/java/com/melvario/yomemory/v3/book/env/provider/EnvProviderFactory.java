/*
 * Resolves page information for a BookContext by registering, at construction, one provider for
 * EnvType.PAGE; getName gives the resolver's fixed name.
 */
package com.melvario.yomemory.v3.book.env.provider;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.EnvType;
import com.melvario.yomemory.common.book.info.InfoResolver;
import com.melvario.yomemory.v3.book.page.BookContext;

public class EnvProviderFactory extends InfoResolver<BookContext> {

    /**
     * @param envManager env manager
     */
    public EnvProviderFactory(@NonNull final BookContext envManager) {
        super(envManager);

        // The same context is handed to the provider, so date lookups read the page store of the
        // book this factory was built for.
        registerProvider(EnvType.PAGE, new PageDateProvider(envManager));
    }

    @Override
    public String getName() {
        return "EnvProviderFactoryV3";
    }

}
