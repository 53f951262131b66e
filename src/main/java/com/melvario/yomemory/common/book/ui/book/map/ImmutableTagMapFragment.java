/*
 * Presenter for the book tag map that takes an immutable map page and adds nothing beyond its
 * superclass.
 */
package com.melvario.yomemory.common.book.ui.book.map;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.map.tag.SingleBookTagMapPresenter;

public class ImmutableTagMapFragment
        extends SingleBookTagMapPresenter<BookTagMapPage> {

    public ImmutableTagMapFragment(@NonNull ImmutableMapPage page) {
        super(page);
    }
}
