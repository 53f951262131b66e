/*
 * Resolves only the "title" key from any BookPage subtype; the protected constructor means
 * instances come from this package or subclasses, as in InfoResolver.
 */
package com.melvario.yomemory.common.book.info;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookPage;

public class PageInfoProvider<P extends BookPage> implements InfoProvider<P> {

    protected PageInfoProvider() {
    }

    @Nullable
    @Override
    public String resolve(@NonNull Context context, @NonNull P container, @NonNull String key) {
        if ("title".equals(key))
            return container.getTitle();
        return null;
    }
}
