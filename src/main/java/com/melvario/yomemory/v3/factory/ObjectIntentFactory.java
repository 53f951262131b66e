/*
 * Routes v3 objects to intents, as a single shared instance that registers the book intent
 * resolver for v3 BookPage.
 */
package com.melvario.yomemory.v3.factory;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.IntentResolver;
import com.melvario.yomemory.common.app.IntentRouter;
import com.melvario.yomemory.v3.book.BookPage;
import com.melvario.yomemory.v3.book.page.BookFactoryV3;

public class ObjectIntentFactory<BFD extends BookFactoryV3> extends IntentRouter<BFD> {

    private static ObjectIntentFactory instance;

    /**
     * Synchronized lazy creation: the first caller's factory is kept, and factories passed on
     * later calls are ignored.
     */
    public static synchronized ObjectIntentFactory getInstance(
            @NonNull final BookFactoryV3 factory) {
        if (instance == null) {
            instance = new ObjectIntentFactory(factory);
        }
        return instance;
    }

    @NonNull
    @Override
    public String getName() {
        return "ObjectIntentFactoryV3";
    }

    /**
     * ObjectIntentFactory constructor.
     */
    protected ObjectIntentFactory(@NonNull final BFD factory) {
        super(factory);
        registerResolver(BookPage.class, new IntentResolver.BookIntentResolver());
    }
}
