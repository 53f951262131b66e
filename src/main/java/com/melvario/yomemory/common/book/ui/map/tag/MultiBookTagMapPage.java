/*
 * Ties a multi-book tag map page to one filter page object that serves as both its pick page and
 * its pick listener. When that object reports a change, the page releases its view. Loading the
 * page's data runs the superclass load first and then makes sure the filter page is loaded.
 */
package com.melvario.yomemory.common.book.ui.map.tag;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.filter.MultiBookFilterPage;
import com.melvario.yomemory.common.book.ui.filter.PickListener;
import com.melvario.yomemory.common.book.ui.filter.PickPageHolder;

public abstract class MultiBookTagMapPage<M extends TagMapPageModel
        , V extends MultiBookTagMapPresenter<M>>
        extends TagMapPage<M, V>
        implements PickPageHolder {

    /**
     * One instance answers both getPage and getListener, so filter changes and page loading share
     * the same state.
     */
    private final MultiBookFilterPage<M, ? extends MultiBookTagMapPage<M, ?>> reloader
            = new MultiBookFilterPage<M, MultiBookTagMapPage<M, ?>>(this, this) {
        @Override
        public void onChanged() {
            // Any filter change drops the current view through releaseView.
            MultiBookTagMapPage.this.releaseView();
        }
    };

    protected MultiBookTagMapPage() {
    }

    //------------------------ PickPageHolder start ---------------------------------
    @Override
    @NonNull
    public MultiBookFilterPage getPage() {
        return reloader;
    }

    @Override
    @NonNull
    public PickListener getListener() {
        return reloader;
    }
    //------------------------ PickPageHolder end ---------------------------------

    @Override
    protected void loadData() {
        super.loadData();

        // Runs only after the superclass load has returned.
        getPage().ensureLoaded();
    }
}
