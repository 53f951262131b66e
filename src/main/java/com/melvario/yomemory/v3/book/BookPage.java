/*
 * Extends the common book page with a content holder that the constructor requires and getContent
 * hands back, throwing IllegalStateException if it is null; ID_ATTR and TYPE_ATTR carry the same
 * names as the content columns in BookPageTable.
 */
package com.melvario.yomemory.v3.book;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.model.MutableObject;

public class BookPage extends com.melvario.yomemory.common.book.BookPage {

    public static final String ID_ATTR = "content_id";

    public static final String TYPE_ATTR = "content_type";

    @Nullable
    private MutableObject.MutableObjectHolder content;

    public BookPage(@NonNull final com.melvario.yomemory.common.book.BookPage parent,
            @NonNull final MutableObject.MutableObjectHolder content) {
        super(parent);
        this.content = content;
    }

    @NonNull
    public MutableObject.MutableObjectHolder getContent() {
        if (content == null) {
            throw new IllegalStateException("content is not initialized");
        }
        return content;
    }

}
