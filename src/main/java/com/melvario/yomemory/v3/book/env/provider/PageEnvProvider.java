/*
 * Renderer for book pages that returns the caller's buffer, or a new empty one when none is given,
 * with no text appended for any input.
 */
package com.melvario.yomemory.v3.book.env.provider;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.document2.DocumentCodec;
import com.melvario.yomemory.common.book.document2.Renderer;
import com.melvario.yomemory.v3.book.BookPage;

public class PageEnvProvider implements Renderer {

    private final DocumentCodec.DocumentBackup helper;

    public PageEnvProvider() {
        helper = new DocumentCodec.DocumentBackup();
    }

    @Override
    public StringBuilder render(final Context context, @NonNull final Object object,
            @Nullable final StringBuilder buffer) {

        final StringBuilder ret = buffer != null //
                ? buffer //
                : new StringBuilder();

        // Objects other than the v3 BookPage come back unchanged, as the same buffer.
        if (!BookPage.class.isInstance(object)) {
            return ret;
        }

        final BookPage page = (BookPage) object;

        return ret;
    }
}
