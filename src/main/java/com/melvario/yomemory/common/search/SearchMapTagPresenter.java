/*
 * Map presenter for the search map page, built on the multi-book tag map presenter and owned by
 * ClientSearchMapPage.
 */
package com.melvario.yomemory.common.search;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.map.tag.MultiBookTagMapPresenter;

/**
 * @see com.melvario.yomemory.common.search.SearchMapTagView
 */
public class SearchMapTagPresenter extends MultiBookTagMapPresenter<SearchMapTagView> {

    public SearchMapTagPresenter(@NonNull ClientSearchMapPage owner) {
        super(owner);
    }
}
