/*
 * Resolves page attributes by key: the key "date" is answered with the page's begin time passed to
 * IsoTimeFormats.formatByFlags with flags true and false, and every other key goes to the
 * superclass resolver.
 */
package com.melvario.yomemory.v2.book.envprovider;

import android.content.Context;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.info.PageInfoProvider;
import com.melvario.yomemory.v2.book.BookPage;

import org.melvario.g.time.IsoTimeFormats;

public class PageAttributeFormatter extends PageInfoProvider<BookPage> {

    PageAttributeFormatter() {
    }

    @Override
    public String resolve(@NonNull Context context, @NonNull BookPage item, @NonNull String key) {
        if ("date".equals(key)) {
            return IsoTimeFormats.formatByFlags(item.getBeginTime(), true, false);
        }
        return super.resolve(context, item, key);
    }

}
