/*
 * A presenter for the client tag map page that adds nothing of its own: it hands its owner page to
 * MultiBookTagMapPresenter, typed on SearchResultMapPage.
 */
package com.melvario.yomemory.common.search;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.map.tag.MultiBookTagMapPresenter;

/**
 * @see com.melvario.yomemory.common.search.SearchResultMapPage
 */
public class ClientTagMapPresenter extends MultiBookTagMapPresenter<SearchResultMapPage> {

    /**
     * All behavior comes from MultiBookTagMapPresenter.
     */
    public ClientTagMapPresenter(@NonNull ClientTagMapPage owner) {
        super(owner);
    }
}
