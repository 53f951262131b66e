/*
 * Base tag map model whose layer filter comes from the overridable createMapOptions, which returns
 * a default PhotoLayerFilter here. The uri constructor leaves a NEED_LOAD model as it is and
 * clears the selected tag in any other state. The other constructors pass the refresh flag, the
 * cache and optional tag name info through.
 */
package com.melvario.yomemory.common.book.ui.map.tag;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.ui.filter.PickModel;
import com.melvario.yomemory.common.book.ui.tag.node.TagTypeShowNode;
import com.melvario.yomemory.common.book.ui.map.PhotoLayerFilter;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.pick.TagNameInfo;

import org.melvario.mvc.Model.LoadState;

public abstract class TagMapPageModel extends TagMapModel {

    @NonNull
    @Override
    protected PhotoLayerFilter createLayerFilter() {
        return createMapOptions();
    }

    public TagMapPageModel(@Nullable Uri uri, @NonNull TagCache dataCache) {
        super(uri, dataCache);

        // Any state other than NEED_LOAD starts with no tag selected. showMarkers then takes the
        // getPickedData branch.
        if (LoadState.NEED_LOAD == getStatus()) {
            setStatus(LoadState.NEED_LOAD);
        } else {
            getPickState().getTagFilter().setSelectedTag((TagTypeShowNode) null);
        }
    }

    public TagMapPageModel(
            boolean forceRefresh
            , @NonNull TagCache dataCache
            , @Nullable TagNameInfo tagNameInfo) {
        super(forceRefresh, dataCache, tagNameInfo);
    }

    public TagMapPageModel(
            boolean forceRefresh
            , @NonNull TagCache dataCache) {
        // Same as the three-argument form with no tag name info.
        this(forceRefresh, dataCache, null);
    }

    @NonNull
    protected PhotoLayerFilter createMapOptions() {
        // Default options; subclasses override this to change which layers are offered.
        return new PhotoLayerFilter();
    }
}
