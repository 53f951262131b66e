/*
 * Tag map presenter bound to the in-book tag map page, using the typed tag map page as its model
 * and adding no behavior of its own.
 */
package com.melvario.yomemory.common.book.ui.book.map;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.map.tag.SingleBookTagMapPresenter;

@SuppressWarnings("EmptyClass")
public class TagMapInBookFragment extends SingleBookTagMapPresenter<TypedTagMapPage> {

    public TagMapInBookFragment(@NonNull TagMapInBookPage page) {
        super(page);
    }

}
