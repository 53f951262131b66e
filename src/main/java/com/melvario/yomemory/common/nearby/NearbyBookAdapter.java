/*
 * Presenter for the single-book nearby page. Every model event is first handled by
 * SingleBookTagMapPresenter, and then the layer panel is requested again, so the panel follows
 * each model change.
 */
package com.melvario.yomemory.common.nearby;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.map.tag.SingleBookTagMapPresenter;

import org.melvario.mvc.Model;

public class NearbyBookAdapter extends SingleBookTagMapPresenter<NearbyBookModel> {

    /**
     * Constructor.
     *
     * @param controller Controller instance.
     */
    public NearbyBookAdapter(@NonNull final NearbyInBookPage controller) {
        super(controller);
    }

    @Override
    public void onModelEvent(@NonNull final Model.BaseEvent event) {
        super.onModelEvent(event);
        this.onLayerPanelRequested();
    }
}
