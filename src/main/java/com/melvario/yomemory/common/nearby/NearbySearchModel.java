/*
 * Model for the multi-book nearby page. Unlike NearbyBookModel, it sets no NEED_LOAD status in its
 * constructor and shows tracks for every book regardless of format version. Routes, photos and
 * tracks are all enabled, both filter hooks return the same configuration, and the locate mode is
 * FORCE.
 */
package com.melvario.yomemory.common.nearby;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.ui.filter.PickModel;
import com.melvario.yomemory.common.book.ui.map.PhotoLayerFilter;
import com.melvario.yomemory.common.book.ui.map.tag.TagMapPageModel;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.map.UpdatePolicy;

public class NearbySearchModel extends TagMapPageModel {

    /**
     * Constructor.
     *
     * @param uri        Uri path.
     * @param objectList Tag cache.
     */
    public NearbySearchModel(
            @Nullable final Uri uri,
            @NonNull final TagCache objectList) {
        super(uri, objectList);
    }

    @NonNull
    @Override
    protected PhotoLayerFilter createLayerFilter() {
        return this.createMapOptions();
    }

    @NonNull
    @Override
    protected PhotoLayerFilter createMapOptions() {
        // The filter is built from a new Builder on every call.
        return new PhotoLayerFilter.Builder()
                .setRouteVisible(true)
                .setTrackVisible(true)
                .setPhotoVisible(true)
                .setSupported(true)
                .buildFilter();
    }

    @NonNull
    @Override
    public UpdatePolicy getLocateMode() {
        return UpdatePolicy.FORCE;
    }
}
