/*
 * Renderer that appends a date tag to a document only for BookPage objects whose begin time is
 * positive, writing into the caller's builder or into a fresh one.
 */
package com.melvario.yomemory.v2.book.envprovider;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.EnvType;
import com.melvario.yomemory.common.book.document2.DocumentCodec;
import com.melvario.yomemory.common.book.document2.Renderer;
import com.melvario.yomemory.common.util.UrlUtil;
import com.melvario.yomemory.v2.book.BookPage;

public class PageDateAttribute implements Renderer {

    private final DocumentCodec.DocumentBackup backup = new DocumentCodec.DocumentBackup();

    @Override
    public StringBuilder render(final Context context, @NonNull final Object object, @Nullable final StringBuilder
        builder) {
        // Reusing the caller's builder lets several renderers append into one output; a null
        // builder starts a new one, so the returned builder is never null.
        final StringBuilder out = null != builder ? builder : new StringBuilder();
        // Objects other than BookPage leave the output untouched.
        if (!BookPage.class.isInstance(object)) {
            return out;
        }
        final BookPage item = (BookPage) object;
        // A begin time of 0 is the BookPage default, so pages built without times get no date tag.
        if (item.getBeginTime() > 0) {
            // The tag's URL names the PAGE type and the "date" key, the same pair that
            // PageAttributeFormatter, registered under EnvType.PAGE, answers.
            backup.appendTag("###", YomApp.getInstance().getString(R.string.page_attribute_date),
                UrlUtil.buildEntityUrl(EnvType.PAGE, "date"), out);
        }
        return out;
    }
}
