package com.melvario.yomemory.common.book.ui.book.item;

import com.melvario.yomemory.common.b.cache.TimedData;

/**
 * Timed holder of a {@link BookItem}.
 */
public class BookItemCache extends TimedData<BookItem> {

    /**
     * Protected, so only subclasses or this package can create it; starts from 0L and null.
     */
    protected BookItemCache() {
        super(0L, null);
    }
}
