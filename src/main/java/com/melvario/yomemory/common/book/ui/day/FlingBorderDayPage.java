/*
 * Day page that also carries a FragmentRequestHolder, exposed through getFlingToBorderModelPlug
 * and cleared to a null request when the page is built.
 */
package com.melvario.yomemory.common.book.ui.day;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.ui.FragmentRequestHolder;
import com.melvario.yomemory.common.book.ui.tag.TagCache;

public class FlingBorderDayPage<P extends BookPage> extends BaseDayPage.SimpleDayPage<P> {

    private final FragmentRequestHolder flingToBorderModelPlug
            = new FragmentRequestHolder();

    public FlingBorderDayPage(@Nullable final Uri pageId,
                              @NonNull final TagCache objectAttributesCache) {
        super(pageId, objectAttributesCache);
        // The request is set to null here, so a new page starts with no pending request.
        this.flingToBorderModelPlug.setRequest(null);
    }

    @NonNull
    public FragmentRequestHolder getFlingToBorderModelPlug() {
        return flingToBorderModelPlug;
    }
}
