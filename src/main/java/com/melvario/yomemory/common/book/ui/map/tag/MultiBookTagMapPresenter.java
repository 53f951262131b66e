/*
 * Presenter for multi-book tag maps that supplies a PickerPanel as its panel configuration. It
 * registers itself with the default EventBus while shown and unregisters when hidden.
 */
package com.melvario.yomemory.common.book.ui.map.tag;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.filter.PickPresenterBase;
import com.melvario.yomemory.common.book.ui.map.PhotoLayerFilter;
import com.melvario.yomemory.common.book.ui.map.layer.PickerPanel;

import org.simple.eventbus.EventBus;
import org.melvario.model.DynamicObject;
import org.melvario.ui.ShowHideCallback;

public class MultiBookTagMapPresenter<M extends TagMapPageModel>
        extends TagMapController<M>
        implements ShowHideCallback {

    private PickerPanel<DynamicObject, PhotoLayerFilter, M> pickerPanel;

    public MultiBookTagMapPresenter(@NonNull MultiBookTagMapPage<M, ?> page) {
        super(page);

        // The panel gets this presenter twice plus the inherited reloader; it is built once here
        // and returned by every getPanelConfig call.
        this.pickerPanel = new PickerPanel<DynamicObject, PhotoLayerFilter, M>(this, this, reloader);
    }

    @NonNull
    @Override
    protected PickPresenterBase<M> getPanelConfig() {
        return pickerPanel;
    }

    @Override
    public void onShow() {
        // Events reach this presenter only between onShow and the matching onHide.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onHide() {
        EventBus.getDefault().unregister(this);
    }
}
