/*
 * Map model for a single book's tags that always shows routes and photos. It shows GPS tracks only
 * when the book's format version is 4 or higher. The camera follows a manual update policy. Both
 * filter factories return a filter built by the same rule, and the constructor passes every input
 * to the superclass unchanged.
 */
package com.melvario.yomemory.common.book.ui.book.map;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.ui.filter.PickModel;
import com.melvario.yomemory.common.book.ui.map.PhotoLayerFilter;
import com.melvario.yomemory.common.book.ui.map.tag.SingleBookTagMapModel;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.map.UpdatePolicy;

import java.util.List;
import java.util.Map;

import org.melvario.model.YoClass;
import org.melvario.model.DynamicObject;

public class BookTagMapPage extends SingleBookTagMapModel {

    @Override
    @NonNull
    protected PhotoLayerFilter createLayerFilter() {
        // Delegates so both filters follow one rule; each call builds a new filter object.
        return createMapOptions();
    }

    @NonNull
    @Override
    protected PhotoLayerFilter createMapOptions() {
        // Track visibility example: a book with format version 3 gets hidden tracks, and version 4
        // or 5 gets visible tracks.
        return new PhotoLayerFilter.Builder().setRouteVisible(true).setPhotoVisible(true)
                .setSupported(true).setTrackVisible(getEncryptedBook().getFormatVersion() >= 4).buildFilter();
    }

    @NonNull
    @Override
    public UpdatePolicy getLocateMode() {
        // Returns the fixed MANUAL policy whatever the book or state.
        return UpdatePolicy.MANUAL;
    }

    public BookTagMapPage(boolean showGps, @NonNull EncryptedBook b, @NonNull final TagCache map,
                          @Nullable final List<PhotoBookItem> photoData, @Nullable
                          final Map<YoClass, List<DynamicObject>> data, @Nullable
                          final List<TrackData> tracks, @Nullable final List<TrackData> routes) {
        super(showGps, b, map, photoData, data, tracks, routes);
    }
}
