/*
 * Presenter for the multi-book nearby page; it adds nothing to MultiBookTagMapPresenter beyond
 * binding it to NearbySearchModel and its page.
 */
package com.melvario.yomemory.common.nearby;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.map.tag.MultiBookTagMapPresenter;

public class NearbySearchAdapter extends MultiBookTagMapPresenter<NearbySearchModel> {

    /**
     * Constructor.
     *
     * @param controller Controller instance.
     */
    public NearbySearchAdapter(@NonNull final NearbySearchMapPage controller) {
        super(controller);
    }
}
