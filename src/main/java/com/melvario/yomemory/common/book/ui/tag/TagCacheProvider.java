/*
 * Gives access to a TagGroupCache that is declared never null.
 */
package com.melvario.yomemory.common.book.ui.tag;

import android.support.annotation.NonNull;

/**
 * Cache provider.
 */
public interface TagCacheProvider {

    @NonNull
    TagGroupCache getCache();

}
