/*
 * Plugs the V2 rating configuration loader and rating factory into the generic RatingManager for
 * v3 books.
 */
package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.context.RatingManager;
import com.melvario.yomemory.v2.book.config.RatingConfigManagerV2;
import com.melvario.yomemory.v2.book.config.TagConfig;
import com.melvario.yomemory.v2.book.rating.RatingConfig;
import com.melvario.yomemory.v2.book.rating.RatingRecord;

public class RatingManagerV3 extends
        RatingManager<BookContext, RatingConfig, TagConfig, RatingRecord> {
    public RatingManagerV3(@NonNull final BookContext bookAccessor) {
        super(bookAccessor);
    }

    @NonNull
    @Override
    public ConfigStore getConfigStore() {
        // A new loader is created on each call; nothing is cached.
        return new RatingConfigManagerV2.RatingConfigLoader();
    }

    @NonNull
    @Override
    public RatingStore getRatingStore() {
        // A new factory is created on each call and bound to this manager's book.
        return new RatingConfigManagerV2.RatingFactory(getBook());
    }

    @NonNull
    @Override
    public String getName() {
        return "RatingConfigManagerV3";
    }
}
