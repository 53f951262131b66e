/*
 * Lazily created singleton intent router for the v2 book module that registers a
 * BookIntentResolver for BookPage objects.
 */
package com.melvario.yomemory.v2.factory;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.IntentResolver;
import com.melvario.yomemory.common.app.IntentRouter;
import com.melvario.yomemory.v2.book.BookPage;
import com.melvario.yomemory.v2.book.config.BookModuleV2;

public class ObjectIntentFactory extends IntentRouter<BookModuleV2> {

    private static ObjectIntentFactory instance;

    private ObjectIntentFactory(@NonNull final BookModuleV2 bookModule) {
        super(bookModule);
        registerResolver(BookPage.class, new IntentResolver.BookIntentResolver());
    }

    /**
     * Synchronized so only one instance is built; the module passed on later calls is ignored, and
     * the first one stays bound.
     */
    public synchronized static ObjectIntentFactory getInstance(@NonNull final BookModuleV2 bookModule) {
        if (null == instance) {
            instance = new ObjectIntentFactory(bookModule);
        }
        return instance;
    }

    @NonNull
    @Override
    public String getName() {
        return "ObjectIntentFactoryV2";
    }

}
