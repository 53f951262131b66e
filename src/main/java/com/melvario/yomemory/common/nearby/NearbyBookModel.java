/*
 * State for the single-book nearby page. It starts in NEED_LOAD and builds a layer filter that
 * shows routes and photos, plus tracks for books of format version 4 or later. Each nearby query
 * result arrives through applyTagResults, which replaces all earlier data for the one book and
 * then persists it.
 */
package com.melvario.yomemory.common.nearby;

import android.net.Uri;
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

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.melvario.model.DoubleKeyMap;
import org.melvario.model.DynamicObject;
import org.melvario.model.YoClass;
import org.melvario.mvc.Model;

public class NearbyBookModel extends SingleBookTagMapModel {

    /**
     * Constructor.
     *
     * @param uri        Uri path.
     * @param objectList Tag cache.
     */
    public NearbyBookModel(
            @Nullable final Uri uri,
            @NonNull final TagCache objectList) {
        super(uri, objectList);
        // Marks the model as not yet loaded. The page moves it to NORMAL only after a location
        // query succeeds, and NearbyMapHelper will not fill the map before that.
        this.setStatus(Model.LoadState.NEED_LOAD);
    }

    @NonNull
    @Override
    protected PhotoLayerFilter createLayerFilter() {
        // Both filter hooks build the same configuration, each from a new Builder on every call.
        return this.createMapOptions();
    }

    @NonNull
    @Override
    protected PhotoLayerFilter createMapOptions() {
        return new PhotoLayerFilter.Builder()
                .setRouteVisible(true)
                .setTrackVisible(this.getEncryptedBook().getFormatVersion() >= 4)
                .setPhotoVisible(true)
                .setSupported(true)
                .buildFilter();
    }

    @NonNull
    @Override
    public UpdatePolicy getLocateMode() {
        return UpdatePolicy.FORCE;
    }


    void applyTagResults(@NonNull final List<PhotoBookItem> photoLineMap,
            @NonNull final Map<YoClass, List<DynamicObject>> mapObjList,
            @NonNull final List<TrackData> trackLineMap) {
        // Reset runs first, so results from a previous location are cleared before the new tracks,
        // photos and albums for this book are written.
        this.reset();
        final EncryptedBook book = this.getEncryptedBook();
        this.replaceTracks(book, trackLineMap);
        this.addPhotos(book, (Collection) photoLineMap);
        final DoubleKeyMap<EncryptedBook, YoClass, List<DynamicObject>> dataMap = new DoubleKeyMap<>();
        dataMap.replaceByFirst(book, mapObjList);
        this.setAllData(dataMap);
        this.persist();
    }
}
