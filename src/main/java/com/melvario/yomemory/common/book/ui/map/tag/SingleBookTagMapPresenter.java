/*
 * Presenter for single-book tag maps that uses a SimplePickerPanel with a paged filter layout. On
 * each model event it relabels the route and track layers with addon names from the book's info,
 * and only then passes the event to the superclass handler.
 */
package com.melvario.yomemory.common.book.ui.map.tag;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.context.PageType;
import com.melvario.yomemory.common.book.ui.filter.FilterLayoutSpec;
import com.melvario.yomemory.common.book.ui.filter.PickPresenterBase;
import com.melvario.yomemory.common.book.ui.map.PhotoLayerFilter;
import com.melvario.yomemory.common.book.ui.map.layer.SimplePickerPanel;
import com.melvario.yomemory.v4.book.config.BookInfo;
import com.melvario.yomemory.v4.book.config.BookInfoProvider;

import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.addon.AddonDefine;
import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

public class SingleBookTagMapPresenter<M extends SingleBookTagMapModel>
        extends TagMapController<M> {

    /**
     * Built once in the constructor and returned by getPanelConfig.
     */
    private SimplePickerPanel<DynamicObject, PhotoLayerFilter, M> pickerPanel;

    public SingleBookTagMapPresenter(
            @NonNull SingleBookTagMapPage<M, ?> page) {
        super(page);

        pickerPanel = new SimplePickerPanel<DynamicObject, PhotoLayerFilter, M>(
                this, this, reloader) {

            @Override
            public FilterLayoutSpec getRenderer() {
                // Layout id followed by the scroll-hide box, the always-shown box and the pager
                // container ids.
                return new FilterLayoutSpec(
                        R.layout.map_filter_with_pager
                        , R.id.map_filter_scroll_hide_box
                        , R.id.map_filter_always_show_box
                        , R.id.map_filter_pagers);
            }
        };
    }

    @NonNull
    @Override
    protected PickPresenterBase<M> getPanelConfig() {
        return pickerPanel;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        // getBook throws BookOpenException when the book failed to open, so handling an event
        // needs an opened book.
        PageType pageType = getModel().getBook().getPageStore();
        // Only page stores that implement BookInfoProvider carry book info; any other store leaves
        // both labels unchanged.
        if (BookInfoProvider.class.isInstance(pageType)) {
            BookInfo bookInfo = ((BookInfoProvider) pageType).getInfo();
            if (bookInfo != null) {
                if (bookInfo.routeInfo != null) {
                    AddonDefine addon = bookInfo.routeInfo.value.getConfig();
                    // A null addon or an empty name keeps the current route label; otherwise the
                    // addon's name becomes the label text.
                    if (addon != null && !ObjectUtils.isEmpty((CharSequence) addon.getName())) {
                        layerController.setRouteLabel(Message2.of(addon.getName()));
                    }
                }
                // The track label follows the same rule, independently of the route.
                if (bookInfo.trackInfo != null) {
                    AddonDefine addon = bookInfo.trackInfo.value.getConfig();
                    if (addon != null && !ObjectUtils.isEmpty((CharSequence) addon.getName())) {
                        layerController.setTrackLabel(Message2.of(addon.getName()));
                    }
                }
            }
        }

        // Runs after the labels are set, so the superclass handling sees the new labels.
        super.onModelEvent(event);
    }
}
