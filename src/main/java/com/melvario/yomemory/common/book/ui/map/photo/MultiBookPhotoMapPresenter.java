/*
 * Presenter for the multi-book photo map. It supplies a filter panel whose layout depends on
 * whether the tag filter has finished loading. The panel wraps the tag filter presenter created by
 * the parent class and is returned as the panel configuration. Opening the layer panel refreshes
 * that tag filter.
 */
package com.melvario.yomemory.common.book.ui.map.photo;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.filter.FilterLayoutSpec;
import com.melvario.yomemory.common.book.ui.filter.PickPresenterBase;
import com.melvario.yomemory.common.book.ui.tag.node.TagFilterBase;
import com.melvario.yomemory.common.book.ui.map.BaseMapPage;
import com.melvario.yomemory.common.book.ui.map.MapPageOptions;
import com.melvario.yomemory.common.book.ui.map.layer.PickerPanel;

public class MultiBookPhotoMapPresenter extends PhotoMapPresenter<MultiBookPhotoMapModel> {

    /**
     * Java runs this initializer after the parent constructor, so filterPresenter is already
     * assigned when the panel is built.
     */
    private PickerPanel<PhotoBookItem, MapPageOptions, MultiBookPhotoMapModel> filterManager = new FilterLayoutProvider(
            this, filterPresenter
    );

    public MultiBookPhotoMapPresenter(@NonNull PhotoMapPage<MultiBookPhotoMapModel, ?> page) {
        super(page);
    }

    @Override
    protected PickPresenterBase<MultiBookPhotoMapModel> getPanelConfig() {
        return getFilterManager();
    }

    protected PickerPanel<PhotoBookItem, MapPageOptions, MultiBookPhotoMapModel> getFilterManager() {
        return filterManager;
    }

    @Override
    protected void onLayerPanelRequested() {
        // Tag filter content is refreshed each time the layer panel is requested.
        filterPresenter.refresh();
    }

    private class FilterLayoutProvider
            extends PickerPanel<PhotoBookItem, MapPageOptions, MultiBookPhotoMapModel> {

        public FilterLayoutProvider(@NonNull MultiBookPhotoMapPresenter baseLoader,
                                    @NonNull TagFilterBase<MultiBookPhotoMapModel> filterPresenter) {
            super(baseLoader, baseLoader, filterPresenter);
        }

        @NonNull
        @Override
        public FilterLayoutSpec getRenderer() {
            // The layout follows the model's tag filter state: a loaded filter gets the list
            // layout, otherwise a tip box is shown. Both variants share the scroll-hide and
            // always-show boxes and differ only in the layout and the last view id.
            BaseMapPage model = (BaseMapPage) MultiBookPhotoMapPresenter.this.getModel();
            if (((MapPageOptions) model.getPickState()).getTagFilter().isLoaded()) {
                return new FilterLayoutSpec(
                        R.layout.map_filter_with_list,
                        R.id.map_filter_scroll_hide_box,
                        R.id.map_filter_always_show_box,
                        R.id.map_filter_list);
            } else {
                return new FilterLayoutSpec(
                        R.layout.map_filter_with_tip,
                        R.id.map_filter_scroll_hide_box,
                        R.id.map_filter_always_show_box,
                        R.id.map_filter_tip_box);
            }
        }
    }
}
