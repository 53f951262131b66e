/*
 * Tag map model for the search map page. Both filter factories build the same layer filter: routes
 * on, tracks and photos off, marked supported. The constructor hands edit permission and the
 * shared TagCache to TagMapPageModel.
 */
package com.melvario.yomemory.common.search;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.ui.filter.PickModel;
import com.melvario.yomemory.common.book.ui.map.PhotoLayerFilter;
import com.melvario.yomemory.common.book.ui.map.tag.TagMapPageModel;
import com.melvario.yomemory.common.book.ui.tag.TagCache;

/**
 * Tag map model of the search map page.
 */
public class SearchMapTagView extends TagMapPageModel {

    /**
     * Delegates to createMapOptions, so the layer filter matches the map options.
     */
    @NonNull
    @Override
    protected PhotoLayerFilter createLayerFilter() {
        return createMapOptions();
    }

    public SearchMapTagView(boolean allowEdit, @NonNull TagCache objectCache,
            @Nullable PhotoLayerFilter layerFilter) {
        super(allowEdit, objectCache);
    }

    @NonNull
    @Override
    protected PhotoLayerFilter createMapOptions() {
        return new PhotoLayerFilter.Builder()
                .setRouteVisible(true)
                .setTrackVisible(false)
                .setPhotoVisible(false)
                .setSupported(true)
                .buildFilter();
    }
}
