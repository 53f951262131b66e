/*
 * Resolver bound to a v2 book context that registers a PageAttributeFormatter for the PAGE
 * environment type at construction and reports its name as EnvProviderFactoryV2.
 */
package com.melvario.yomemory.v2.book.envprovider;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.EnvType;
import com.melvario.yomemory.common.book.info.InfoResolver;
import com.melvario.yomemory.v2.book.config.BookContextV2;

public class EnvProviderFactory extends InfoResolver<BookContextV2> {

    public EnvProviderFactory(@NonNull final BookContextV2 book) {
        super(book);
        registerProvider(EnvType.PAGE, new PageAttributeFormatter());
    }

    @Override
    public String getName() {
        return "EnvProviderFactoryV2";
    }
}
