/*
 * Presenter for the single-book photo map. It wraps the parent's tag filter presenter in a simple
 * picker panel and refreshes that filter when the layer panel is requested.
 */
package com.melvario.yomemory.common.book.ui.map.photo;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.filter.PickPresenterBase;
import com.melvario.yomemory.common.book.ui.map.MapPageOptions;
import com.melvario.yomemory.common.book.ui.map.layer.SimplePickerPanel;

public class SingleBookPhotoMapPresenter extends PhotoMapPresenter<SingleBookPhotoMapModel> {

    /**
     * This initializer runs after the parent constructor, so filterPresenter is set when the panel
     * is built.
     */
    private final SimplePickerPanel<PhotoBookItem, MapPageOptions, SingleBookPhotoMapModel> filterManager =
            new SimplePickerPanel<>(this, this, filterPresenter);

    public SingleBookPhotoMapPresenter(@NonNull PhotoMapPage<SingleBookPhotoMapModel, ?> page) {
        super(page);
    }

    @Override
    protected PickPresenterBase<SingleBookPhotoMapModel> getPanelConfig() {
        return filterManager;
    }

    @Override
    protected void onLayerPanelRequested() {
        filterPresenter.refresh();
    }
}
