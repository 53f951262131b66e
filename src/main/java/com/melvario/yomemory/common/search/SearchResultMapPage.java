/*
 * Tag map page model for search results whose two filter hooks both return a newly built
 * PhotoLayerFilter with the same settings.
 */
package com.melvario.yomemory.common.search;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.ui.map.PhotoLayerFilter;
import com.melvario.yomemory.common.book.ui.map.tag.TagMapPageModel;
import com.melvario.yomemory.common.book.ui.filter.PickModel;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.map.MapConfig;

import java.util.List;
import java.util.Map;

import org.melvario.model.DynamicObject;

public class SearchResultMapPage extends TagMapPageModel {

    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    protected PhotoLayerFilter createLayerFilter() {
        // Delegating makes the layer filter and the map options come from one builder, so a change
        // in createMapOptions applies to both.
        return createMapOptions();
    }

    /**
     * Forwards the possibly null uri and the tag cache unchanged to the tag map page model.
     */
    public SearchResultMapPage(@Nullable Uri uri, @NonNull TagCache tagCache) {
        super(uri, tagCache);
    }

    @Override
    @NonNull
    protected PhotoLayerFilter createMapOptions() {
        // Route visibility follows the MapConfig.allDataEnabled setting, while tracks
        // and photos are always shown.
        return new PhotoLayerFilter.Builder()
                .setRouteVisible(MapConfig.getSetting(MapConfig.allDataEnabled))
                .setTrackVisible(true).setPhotoVisible(true).setSupported(false).buildFilter();
    }

    @Override
    public Map<EncryptedBook, List<DynamicObject>> getMergedData() {
        return null;
    }
}
