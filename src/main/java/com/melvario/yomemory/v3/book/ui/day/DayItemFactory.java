/*
 * Decides whether a day gets an extra rating page. It compares the book metadata's default page
 * type with the type of the loaded page's content. Only when the two match does it ask
 * BookPageFactory for a launcher; otherwise it returns null.
 */
package com.melvario.yomemory.v3.book.ui.day;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.BookPageFactory;
import com.melvario.yomemory.common.book.ui.day.BaseDayPage;
import com.melvario.yomemory.v3.book.BookPage;

import org.melvario.model.MutableObject;
import org.melvario.ui.ControllerLauncher;
import org.melvario.util.ObjectUtils;

/**
 * Factory to create book item.
 */
public class DayItemFactory {

    @Nullable
    static ControllerLauncher createItem(@NonNull final Object parent,
            @NonNull final BookAccessor bookAccessor, @NonNull final BaseDayPage<BookPage> loader,
            final boolean editMode) {
        // Missing metadata is handled like a missing type: both end at the empty check below.
        final String pageType = bookAccessor.getMetadata() == null ? null : bookAccessor.getMetadata()
                .getDefaultPageType();
        // With no default page type set, no day gets a rating page.
        if (ObjectUtils.isEmpty(pageType)) {
            return null;
        }

        final MutableObject.MutableObjectHolder page = loader.getPage().getContent();
        // A content type that doesn't match also yields null, so every caller must null-check the
        // result, as DayStructEditorBody does.
        if (!ObjectUtils.equalsLoosely(pageType, page.getObject().getType())) {
            return null;
        }

        // The launcher shares the loader's object cache and the page holder read above, and it
        // passes editMode through unchanged.
        return BookPageFactory.createRatingPage(parent, bookAccessor, loader.objectCache, page,
                editMode);
    }
}
