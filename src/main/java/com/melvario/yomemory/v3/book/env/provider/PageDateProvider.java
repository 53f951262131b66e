/*
 * Resolves page information fields, answering the "date" field itself from the page's time bounds
 * and passing every other field to the base provider.
 */
package com.melvario.yomemory.v3.book.env.provider;

import android.content.Context;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.info.PageInfoProvider;
import com.melvario.yomemory.v3.book.BookPage;

import org.melvario.g.time.IsoTimeFormats;
import org.melvario.g.time.TimeSpan;

public class PageDateProvider extends PageInfoProvider<BookPage> {

    private final BookAccessor envManager;

    PageDateProvider(@NonNull final BookAccessor envManager) {
        this.envManager = envManager;
    }

    @Override
    public String resolve(@NonNull final Context context, @NonNull final BookPage page,
            @NonNull final String originFieldValue) {

        if ("date".equals(originFieldValue)) {
            // The bounds come from the accessor's page store; a page without bounds yields null
            // rather than falling through to the base class.
            final TimeSpan span = envManager.getPageStore().getPageBounds(page);
            if (span != null) {
                // Only the span's start is formatted, with IsoTimeFormats.formatByFlags and the
                // flags true, false; the end is ignored.
                return IsoTimeFormats.formatByFlags(span.getStart().longValue(), true, false);
            }
            return null;
        }

        return super.resolve(context, page, originFieldValue);
    }

}
