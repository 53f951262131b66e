/*
 * Multi-book tag map presenter typed to the search result map page, built from a given page.
 */
package com.melvario.yomemory.common.search;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.map.tag.MultiBookTagMapPresenter;

class SearchResultMapPageHolder
        extends MultiBookTagMapPresenter<SearchResultMapPage> {

    public SearchResultMapPageHolder(@NonNull ClientTagMapPage page) {
        super(page);
    }
}
